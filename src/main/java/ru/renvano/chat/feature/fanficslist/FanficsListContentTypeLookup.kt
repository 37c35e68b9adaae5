package ru.renvano.chat.feature.fanficslist

// Maps a list index to the content type of the item at that index.
internal class FanficsListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null type is allowed. Items that share a type can reuse each other's composition.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
