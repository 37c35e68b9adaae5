/*
 * Renders the fanfic's audio block and opens tapped links through an ACTION_VIEW intent.
 */
package ru.renvano.chat.feature.fanficdetails

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.renvano.chat.core.model.FanficDetailDto

internal class FanficAudioItem(
    private val fanfic: FanficDetailDto,
    private val context: Context
) : UiListItem {
    @Composable
    override fun LazyItemScope.Content() {
        val audio = fanfic.audio
        // Remembered per scope and context so recomposition reuses one handler; runCatching drops
        // exceptions such as ActivityNotFoundException, and the trailing Unit gives the lambda a
        // Unit return.
        val onLinkClick = remember(this, context) {
            { url: String ->
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                Unit
            }
        }
        AudioBlock(audio, onLinkClick)
    }
}
