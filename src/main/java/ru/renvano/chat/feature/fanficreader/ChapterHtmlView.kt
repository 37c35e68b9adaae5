package ru.renvano.chat.feature.fanficreader

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import ru.renvano.chat.core.datastore.ReaderAppearance
import ru.renvano.chat.core.model.FanficReaderChapterDto

/**
 * Shows a chapter document in a WebView. A new document is loaded only when it differs from the
 * one shown; after each load the position goes back to initialProgress.
 */
@Composable
internal fun ChapterHtmlView(
    document: String,
    initialProgress: Float,
    onProgressChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val latestContext = rememberUpdatedState(LocalContext.current)
    val latestInitialProgress = rememberUpdatedState(initialProgress)
    val latestOnProgressChanged = rememberUpdatedState(onProgressChanged)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                webViewClient = ChapterHtmlViewWebViewClient(latestContext, latestInitialProgress, latestOnProgressChanged)
                // While a document loads the WebView jumps to the top; only scrolls of a finished
                // page are positions.
                setOnScrollChangeListener { _, _, scrollY, _, _ ->
                    if (progress == 100) latestOnProgressChanged.value(calculateScrollProgress(scrollY))
                }
            }
        },
        modifier = modifier,
        update = { view ->
            if (view.tag != document) {
                view.tag = document
                view.loadDataWithBaseURL(null, document, "text/html", "utf-8", null)
            }
        },
    )
}

/**
 * Opens a link in another app. Returns false for a missing link, so the WebView handles it.
 */
internal fun Context.openExternalUrl(url: String?): Boolean {
    val value = url?.trim().orEmpty()
    if (value.isEmpty()) return false
    runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    return true
}

internal fun WebView.restoreWebViewProgress(progress: Float) {
    val range = maxScrollY()
    if (range <= 0) return
    scrollTo(0, (range * progress.coerceIn(0f, 1f)).roundToInt())
}

/**
 * The share of the scrollable height above scrollY, from 0 to 1; 0 when nothing scrolls.
 */
internal fun WebView.calculateScrollProgress(scrollY: Int): Float {
    val range = maxScrollY()
    if (range <= 0) return 0f
    return (scrollY.toFloat() / range).coerceIn(0f, 1f)
}

private fun WebView.maxScrollY(): Int = (contentHeight * resources.displayMetrics.density).toInt() - height

/**
 * The chapter as one HTML page: the appearance and palette as CSS, the title, the notes before
 * and after, and the chapter's own HTML as given.
 */
internal fun buildChapterDocument(chapter: FanficReaderChapterDto, appearance: ReaderAppearance): String {
    val palette = appearance.theme.palette()
    val title = if (chapter.title.isBlank()) "" else "<h1>${TextUtils.htmlEncode(chapter.title)}</h1>"
    val before = if (chapter.note_before.isBlank()) "" else "<aside class=\"note\">${chapter.note_before}</aside>"
    val after = if (chapter.note_after.isBlank()) "" else "<aside class=\"note\">${chapter.note_after}</aside>"
    return """<!DOCTYPE html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>
html,body{margin:0;background:${palette.background};color:${palette.text};}
body{font-size:${appearance.fontSizeSp}px;line-height:${appearance.lineHeight};padding:24px ${appearance.sidePaddingDp}px 48px;}
main{max-width:${appearance.maxWidthDp}px;margin:0 auto;font-family:serif;overflow-wrap:break-word;}
h1{font-size:1.3em;line-height:1.3;}
a{color:${palette.accent};}
img{max-width:100%;height:auto;}
hr{border:0;border-top:1px solid ${palette.border};}
.note{background:${palette.surface};border:1px solid ${palette.border};color:${palette.muted};border-radius:12px;padding:4px 16px;margin:16px 0;}
::selection{background:${palette.selection};color:${palette.selectionText};}
</style></head><body><main>$title$before${chapter.content}$after</main></body></html>"""
}
