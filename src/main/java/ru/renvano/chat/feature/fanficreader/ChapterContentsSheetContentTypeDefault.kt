/*
 * Content-type function that gives null for any item, putting all items under one type.
 */
package ru.renvano.chat.feature.fanficreader

internal object ChapterContentsSheetContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
