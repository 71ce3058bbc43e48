/*
 * Behaves like SubcategoryCardTap: invoking it passes selectedIndex and index to setSelectedIndex,
 * then calls onSubcategoryTap with parentId and categoryName, not the index.
 */
package com.example.new_sonic

import androidx.compose.runtime.MutableState

/**
 * 子分类列表项点击事件
 *
 */
internal class SubcategorySelectTap(
    private val index: Int,
    private val onSubcategoryTap: (Int,String) -> Unit,
    private val parentId: Int,
    private val categoryName: String,
    private val selectedIndex: MutableState<Int>
) : (() -> Unit) {
    override fun invoke() {
        setSelectedIndex(selectedIndex,index)
        onSubcategoryTap(parentId,categoryName)
    }
}
