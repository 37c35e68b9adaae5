/*
 * Turns a per-chapter content-type function into an index lookup over a fixed chapter list, for
 * lazy lists.
 */
package ru.renvano.chat.feature.fanficreader

import ru.renvano.chat.core.model.FanficChapterNavItemDto

internal class ChapterContentsSheetContentType(
    private val items: List<FanficChapterNavItemDto>,
    private val contentType: (FanficChapterNavItemDto?) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
