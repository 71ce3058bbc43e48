package com.example.new_sonic

internal class EpisodesSelectionOverlayItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Any index outside items throws; otherwise every index gets null.
     */
    override fun invoke(index: Int): Any? {
        // No content type is set; the lookup only checks the index.
        items[index]
        return null
    }
}
