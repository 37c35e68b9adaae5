/*
 * Flow collector that saves each emitted reading progress value as the last location for one fixed
 * fanfic and chapter pair.
 */
package ru.renvano.chat.feature.fanficreader

import kotlinx.coroutines.flow.FlowCollector

import ru.renvano.chat.core.datastore.ReaderPrefs

internal class FanficReaderScreenLocationCollector(
    private val readerPrefs: ReaderPrefs,
    private val fanficId: Long,
    private val chapterId: Long
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        readerPrefs.saveLastLocation(fanficId = fanficId, chapterId = chapterId, progress = value)
    }
}
