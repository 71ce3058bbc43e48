package com.example.new_sonic

/**
 * 子分类列表项 item()代码块 执行参数
 *
 * @property key 执行逻辑
 * @property items 列表项数据
 */
class SubcategoryItemKey(
    private val key: (index: Int, item: CategoryStructure.SubcategoryItem) -> Any,
    private val items: List<CategoryStructure.SubcategoryItem>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws before key runs.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
