/*
 * Holds a saved reading position, which defaults to no chapter and zero progress.
 */
package ru.renvano.chat.core.datastore

data class ReaderLastLocation(
    val chapterId: Long? = null,
    val progress: Float = 0f,
)
