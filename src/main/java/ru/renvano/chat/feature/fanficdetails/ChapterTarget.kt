package ru.renvano.chat.feature.fanficdetails

/**
 * File-private; data-class equality compares both fanficId and chapterId.
 */
private data class ChapterTarget(
  val fanficId: Long,
  val chapterId: Long
)
