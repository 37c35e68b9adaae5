package ru.renvano.chat.feature.fanficslist

// Default content type: none for any item.
internal object FanficsListContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Returning null puts every item under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
