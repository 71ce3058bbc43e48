/*
 * Maps a list index to a key by passing that index and its item to key.
 */
package com.example.new_sonic

internal class EpisodesSelectionOverlayItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
