package ru.renvano.chat.feature.fanficslist

// Default item key: no key for any item.
internal object FanficsListNoItemKey : (Any?) -> Nothing? {
    /**
     * Returning null leaves the lazy list to key items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
