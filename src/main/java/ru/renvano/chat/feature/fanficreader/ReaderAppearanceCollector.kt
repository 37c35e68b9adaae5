/*
 * Turns a flow of reader appearance settings into Compose state: each emitted value overwrites the
 * produceState value, so the screen always sees the latest appearance.
 */
package ru.renvano.chat.feature.fanficreader

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.renvano.chat.core.datastore.ReaderAppearance

internal class ReaderAppearanceCollector(
    private val scope: ProduceStateScope<ReaderAppearance>,
) : FlowCollector<ReaderAppearance> {
    override suspend fun emit(value: ReaderAppearance) {
        scope.value = value
    }
}
