/*
 * Turns a flow of last reading locations into Compose state: each emission replaces the state
 * value, so readers of the state see only the newest location.
 */
package ru.renvano.chat.feature.fanficreader

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.renvano.chat.core.datastore.ReaderLastLocation

internal class ReaderLastLocationCollector(
    private val scope: ProduceStateScope<ReaderLastLocation>,
) : FlowCollector<ReaderLastLocation> {
    override suspend fun emit(value: ReaderLastLocation) {
        scope.value = value
    }
}
