package com.example.new_sonic

class SubcategoryItemKey(
    private val key: (index: Int, item: ChannelOrPodcast) -> Any,
    private val items: List<ChannelOrPodcast>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws before key runs.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
