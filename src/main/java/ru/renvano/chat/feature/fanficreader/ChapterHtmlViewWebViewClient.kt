/*
 * WebView client for the chapter HTML view that reads the context, starting progress and progress
 * callback from State holders, so the latest values apply without recreating the client.
 */
package ru.renvano.chat.feature.fanficreader

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.State

internal class ChapterHtmlViewWebViewClient(
    private val latestContext: State<Context>,
    private val latestInitialProgress: State<Float>,
    private val latestOnProgressChanged: State<(Float) -> Unit>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null) {
            return false
        }
        // Only main-frame navigations go to openExternalUrl; subframe loads and null requests stay
        // in the WebView.
        if (!request.isForMainFrame) {
            return false
        }
        val context = latestContext.value
        return context.openExternalUrl(url = request.url?.toString())
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Posting runs the restore later on the view's thread, after this callback returns; the
        // resulting scroll progress is then reported back.
        view?.post {
            view.restoreWebViewProgress(
                progress = latestInitialProgress.value
            )
            latestOnProgressChanged.value(
                view.calculateScrollProgress(scrollY = view.scrollY)
            )
        }
    }
}
