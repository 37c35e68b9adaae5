/*
 * Shows the settings page with the reader appearance controls, backed by ReaderPrefs. The
 * appearance is collected from the prefs flow into Compose state. Each change from the controls is
 * saved in a coroutine tied to this screen. The controls show the change once the flow emits the
 * saved value back.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.renvano.chat.core.datastore.ReaderAppearance
import ru.renvano.chat.core.datastore.ReaderPrefs
import ru.renvano.chat.feature.fanficreader.ReaderAppearanceCollector
import ru.renvano.chat.feature.fanficreader.ReaderAppearanceControls
import ru.renvano.chat.feature.fanficreader.saveReaderAppearance

/**
 * The stored settings: the reader appearance, through the reader's own controls.
 */
@Composable
internal fun SettingsScreen() {
    val context = LocalContext.current
    // Built from the application context rather than the activity. It is remembered per context,
    // so recomposition reuses the same prefs object.
    val prefs = remember(context) { ReaderPrefs(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Until the flow's first value arrives, the controls show a default ReaderAppearance.
    // Collection is restarted if prefs changes.
    val appearance by produceState(ReaderAppearance(), prefs) {
        prefs.appearanceFlow().collect(ReaderAppearanceCollector(this))
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Настройки", style = MaterialTheme.typography.headlineSmall)
        Text("Оформление читалки", style = MaterialTheme.typography.titleMedium)
        ReaderAppearanceControls(
            appearance = appearance,
            onAppearanceChange = { scope.launch { saveReaderAppearance(prefs, it) } },
        )
    }
}
