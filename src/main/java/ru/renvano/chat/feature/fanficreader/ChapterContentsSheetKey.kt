/*
 * Maps a list index to the key of the chapter at that position, for lazy lists.
 */
package ru.renvano.chat.feature.fanficreader

import ru.renvano.chat.core.model.FanficChapterNavItemDto

internal class ChapterContentsSheetKey(
    private val items: List<FanficChapterNavItemDto>,
    private val key: (FanficChapterNavItemDto) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
