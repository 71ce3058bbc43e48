package com.example.new_sonic

import kotlin.jvm.internal.Lambda

internal class EpisodesSelectionOverlayItemLambda(
    private val items: List<Any>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Any index outside items throws; otherwise every index gets null.
     */
    override fun invoke(index: Int): Any? {
        // No content type is set; the lookup only checks the index.
        items[index]
        return null
    }
}
