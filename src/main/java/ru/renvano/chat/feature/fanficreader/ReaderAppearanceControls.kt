/*
 * Renders the reader's appearance settings as stepper rows, a theme chip row and a fullscreen
 * switch, all in one column. Nothing is stored here: every control builds a changed copy of the
 * appearance it was given and hands that copy to the caller. The caller must then pass the new
 * value back in for the display to change. Each stepper supplies only a direction; its row
 * multiplies that by its own step size and clamps the result.
 */
package ru.renvano.chat.feature.fanficreader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt
import ru.renvano.chat.core.datastore.ReaderAppearance
import ru.renvano.chat.core.datastore.ReaderThemeKey

/**
 * The reader's appearance settings, used by the reader's sheet and by the Settings screen. Each
 * change passes the whole new appearance, kept within the ranges ReaderPrefs stores.
 */
@Composable
internal fun ReaderAppearanceControls(
    appearance: ReaderAppearance,
    onAppearanceChange: (ReaderAppearance) -> Unit,
) {
    // Rows appear in this fixed order, 8dp apart, inside 16dp horizontal padding.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One sp per press within 16..30, so pressing plus at 30 gives 31, which is clamped back
        // to 30 and reported again unchanged.
        AppearanceStepper(
            title = "Размер шрифта",
            value = "${appearance.fontSizeSp}",
            onStep = { step -> onAppearanceChange(appearance.copy(fontSizeSp = (appearance.fontSizeSp + step).coerceIn(16, 30))) },
        )
        // The label uses Locale.ROOT, so it always shows a dot and two decimals. Each press adds
        // 0.05, and the result is rounded to hundredths so repeated float additions do not drift.
        // For example, 1.50 plus one press gives 155 after rounding, so 1.55. At 2.30 another
        // press clamps back to 2.30.
        AppearanceStepper(
            title = "Межстрочный интервал",
            value = String.format(Locale.ROOT, "%.2f", appearance.lineHeight),
            onStep = { step ->
                val next = ((appearance.lineHeight + step * 0.05f) * 100).roundToInt() / 100f
                onAppearanceChange(appearance.copy(lineHeight = next.coerceIn(1.35f, 2.30f)))
            },
        )
        // Four dp per press within 8..40, so 38 plus one press gives 42, which is clamped to 40.
        AppearanceStepper(
            title = "Поля по бокам",
            value = "${appearance.sidePaddingDp}",
            onStep = { step -> onAppearanceChange(appearance.copy(sidePaddingDp = (appearance.sidePaddingDp + step * 4).coerceIn(8, 40))) },
        )
        // Forty dp per press within 420..1080, so 1060 plus one press gives 1100, which becomes
        // 1080.
        AppearanceStepper(
            title = "Ширина текста",
            value = "${appearance.maxWidthDp}",
            onStep = { step -> onAppearanceChange(appearance.copy(maxWidthDp = (appearance.maxWidthDp + step * 40).coerceIn(420, 1080))) },
        )
        Text("Тема", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per enum entry, in declaration order. The selected chip is the one equal to
            // the current theme.
            ReaderThemeKey.entries.forEach { key ->
                FilterChip(
                    selected = appearance.theme == key,
                    onClick = { onAppearanceChange(appearance.copy(theme = key)) },
                    label = {
                        Text(
                            when (key) {
                                // The when has no else branch, so a new ReaderThemeKey entry will
                                // not compile until it gets a label here.
                                ReaderThemeKey.DARK -> "Тёмная"
                                ReaderThemeKey.PAPER -> "Бумага"
                                ReaderThemeKey.SEPIA -> "Сепия"
                            }
                        )
                    },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Полноэкранный режим", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // The switch reflects the passed appearance and reports the flipped value. It does not
            // hold state of its own.
            Switch(
                checked = appearance.fullscreenEnabled,
                onCheckedChange = { onAppearanceChange(appearance.copy(fullscreenEnabled = it)) },
            )
        }
    }
}

/**
 * Minus sends -1 and plus sends 1, and the caller scales and clamps the value. Both buttons get
 * their accessibility label from the row title, so they stay distinguishable between rows.
 */
@Composable
private fun AppearanceStepper(title: String, value: String, onStep: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        IconButton(onClick = { onStep(-1) }) { Icon(Icons.Filled.Remove, contentDescription = "$title: меньше") }
        Text(value, style = MaterialTheme.typography.bodyLarge)
        IconButton(onClick = { onStep(1) }) { Icon(Icons.Filled.Add, contentDescription = "$title: больше") }
    }
}
