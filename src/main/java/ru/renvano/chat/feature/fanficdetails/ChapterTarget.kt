package ru.renvano.chat.feature.fanficdetails

/**
 * Data-class equality compares both fanficId and chapterId.
 */
data class ChapterTarget(
  val fanficId: Long,
  val chapterId: Long
)
