/*
 * Stores items for categoryId in both the current and original maps.
 */
package com.example.new_sonic

fun CategoriesViewModel.showItemsForNavigation(categoryId: Int, items: List<Map<String, Any>>) {
    itemsMap[categoryId] = items
    originalItemsMap[categoryId] = items
}
