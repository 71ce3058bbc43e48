package com.example.new_sonic

/**
 * 子分类列表项 item()代码块 执行参数
 *
 * @property key 执行逻辑
 * @property items 列表项数据
 */
class  SubcategoryItemKey (
    private val key :(Int,Any) ->Any,
    private val items: List<CategoryStructure.SubcategoryItem>
): (Int) -> Any {

    override fun invoke(index: Int): Any {

        // Throws IndexOutOfBoundsException when index is outside items.
        return  key(index, items[index])
    }
}
