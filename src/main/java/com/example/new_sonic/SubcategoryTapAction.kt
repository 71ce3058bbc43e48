/*
 * Handles a subcategory tap: marks this index as selected in shared state, then reports the parent
 * id and category name.
 */
package com.example.new_sonic

import androidx.compose.runtime.MutableState

class SubcategoryTapAction(
    private val index: Int,
    private val onSubcategoryTap: (Int, String) -> Unit,
    private val parentId: Int,
    private val categoryName: String,
    private val selectedIndex: MutableState<Int>
) : Function0<Unit> {
    override operator fun invoke() {
        selectedIndex.value = index
        onSubcategoryTap(parentId, categoryName)
    }
}
