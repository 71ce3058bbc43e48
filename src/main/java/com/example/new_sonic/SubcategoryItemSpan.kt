/*
 * Adapts a span rule that also needs the item into the two-argument form a lazy grid expects, by
 * looking up items[index]. The index must lie within items.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * 设置子分类项参数时使用
 *
 * @property span 横向跨列逻辑
 * @property items 列表项数据
 */
class SubcategoryItemSpan (
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<CategoryStructure.SubcategoryItem>
): (LazyGridItemSpanScope, Int) -> GridItemSpan
{
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {

        return span(scope, index, items[index])
    }
}
