package ru.renvano.chat.feature.fanficslist

// Maps a list index to the key of the item at that index.
internal class FanficsListKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i is outside items, so items must match the list's
     * count.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
