package com.example.new_sonic

import kotlin.jvm.internal.Lambda

internal class EpisodesSelectionOverlayItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws before key is called.
        val item = items[index]
        return key(index, item)
    }
}
