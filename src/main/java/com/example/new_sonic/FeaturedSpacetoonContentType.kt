package com.example.new_sonic

// Default content type for items of the featured spacetoon list: always null
object FeaturedSpacetoonContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item maps to the same value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
