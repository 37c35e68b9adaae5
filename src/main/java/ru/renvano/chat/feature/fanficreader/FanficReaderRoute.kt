/*
 * Entry composable for the reader: it builds the repository and view model, collects the view
 * model state and hands it to the screen with back, retry and chapter callbacks.
 */
package ru.renvano.chat.feature.fanficreader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import ru.renvano.chat.core.network.ApiClient

@Composable
fun FanficReaderRoute(
    fanficId: Long,
    chapterId: Long,
    apiClient: ApiClient,
    onBack: () -> Unit
) {
    val repository = remember(apiClient) { FanficReaderRepository(apiClient) }
    // A change of fanficId, chapterId or repository creates a new view model, which starts loading
    // its chapter at once.
    val viewModel = remember(fanficId, chapterId, repository) {
        FanficReaderViewModel(
            fanficId = fanficId,
            initialChapterId = chapterId,
            repository = repository
        )
    }

    val state by viewModel.state.collectAsState()

    // Cancels the view model's coroutines when it leaves composition or is replaced.
    DisposableEffect(viewModel) {
        onDispose { viewModel.dispose() }
    }

    FanficReaderScreen(
        state = state,
        onBack = onBack,
        onRetry = viewModel::reload,
        onOpenChapter = viewModel::loadChapter
    )
}
