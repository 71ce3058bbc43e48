package com.example.new_sonic

class SubcategoryItemContentType(
    private val items: List<CategoryStructure.SubcategoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up, but no content type is assigned to it.
        items[index]

        // Null for every index gives all items one shared content type.
        return null
    }
}
