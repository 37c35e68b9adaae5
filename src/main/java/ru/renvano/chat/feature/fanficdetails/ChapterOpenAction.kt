/*
 * Zero-argument callback that forwards a nullable target's fanfic and chapter ids; a null target
 * makes it a no-op.
 */
package ru.renvano.chat.feature.fanficdetails

internal class ChapterOpenAction(
    private val target: ChapterTarget?,
    private val onOpenChapter: (Long, Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        val safeTarget = target ?: return
        onOpenChapter(safeTarget.fanficId, safeTarget.chapterId)
    }
}
