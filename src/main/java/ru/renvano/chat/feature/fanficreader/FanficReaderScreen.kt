package ru.renvano.chat.feature.fanficreader

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import ru.renvano.chat.core.datastore.ReaderAppearance
import ru.renvano.chat.core.datastore.ReaderLastLocation
import ru.renvano.chat.core.datastore.ReaderPrefs
import ru.renvano.chat.core.model.FanficChapterNavItemDto
import ru.renvano.chat.core.model.FanficChapterNavigationDto

/**
 * The chapter reader: the chapter in a WebView with the saved appearance, prev/next and the
 * contents sheet, the appearance sheet, and the reading position saved per fanfic. A saved
 * position is restored when the same chapter opens again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FanficReaderScreen(
    state: FanficReaderUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenChapter: (Long) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val readerPrefs = remember(context) { ReaderPrefs(context.applicationContext) }
    val appearance by produceState(ReaderAppearance(), readerPrefs) {
        readerPrefs.appearanceFlow().collect(ReaderAppearanceCollector(this))
    }
    val fanficId = state.fanfic?.id ?: 0L
    val chapter = state.chapter
    val chapterId = chapter?.id ?: 0L
    val lastLocation by produceState(ReaderLastLocation(), readerPrefs, fanficId) {
        readerPrefs.lastLocationFlow(fanficId).collect(ReaderLastLocationCollector(this))
    }
    // -1 until the WebView reports a position for this chapter, so opening never overwrites the
    // saved one with a guess.
    val progress = remember(fanficId, chapterId) { mutableFloatStateOf(-1f) }
    LaunchedEffect(readerPrefs, fanficId, chapterId) {
        if (fanficId <= 0L || chapterId <= 0L) return@LaunchedEffect
        snapshotFlow { progress.floatValue }
            .filter { it >= 0f }
            .collect(FanficReaderScreenLocationCollector(readerPrefs, fanficId, chapterId))
    }

    val fullscreen = appearance.fullscreenEnabled
    val window = (context as? Activity)?.window
    DisposableEffect(fullscreen, window) {
        if (fullscreen && window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, view).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        ReaderSystemUiRestore(window, view)
    }

    var showContents by remember { mutableStateOf(false) }
    var showAppearance by remember { mutableStateOf(false) }
    val navigation = state.navigation
    val positionLabel = readerPositionLabel(navigation, chapterId)
    val heading = navigation?.all?.firstOrNull { it.id == chapterId }?.chapterHeading()

    Scaffold(
        containerColor = Color(android.graphics.Color.parseColor(appearance.theme.palette().background)),
        topBar = {
            if (!fullscreen) {
                TopAppBar(
                    title = {
                        Column {
                            Text(state.fanfic?.title ?: "Чтение", maxLines = 1, overflow = TextOverflow.Ellipsis)
                            heading?.let { Text(it, style = MaterialTheme.typography.labelMedium, maxLines = 1) }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                    },
                    actions = {
                        IconButton(onClick = { showAppearance = true }) { Icon(Icons.Filled.FormatSize, contentDescription = "Оформление") }
                    },
                )
            }
        },
        bottomBar = {
            if (!fullscreen && navigation != null && chapter != null) {
                BottomAppBar {
                    ChapterStepButton(navigation.prev, forward = false, onOpenChapter = onOpenChapter)
                    TextButton(onClick = { showContents = true }, modifier = Modifier.weight(1f)) {
                        ReaderBottomBarPositionLabel(positionLabel)
                    }
                    ChapterStepButton(navigation.next, forward = true, onOpenChapter = onOpenChapter)
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (chapter != null) {
                val document = remember(chapter, appearance) { buildChapterDocument(chapter, appearance) }
                ChapterHtmlView(
                    document = document,
                    initialProgress = if (lastLocation.chapterId == chapterId) lastLocation.progress else 0f,
                    onProgressChanged = { progress.floatValue = it },
                    modifier = Modifier.fillMaxSize(),
                )
                if (state.switching) {
                    LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
                }
                state.error?.let { error ->
                    ReaderError(error, onRetry, Modifier.align(Alignment.TopCenter).padding(12.dp))
                }
                if (fullscreen && navigation != null) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        tonalElevation = 3.dp,
                        shadowElevation = 6.dp,
                        modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ChapterStepButton(navigation.prev, forward = false, onOpenChapter = onOpenChapter)
                            TextButton(onClick = { showContents = true }) { FullscreenPositionLabel(positionLabel) }
                            ChapterStepButton(navigation.next, forward = true, onOpenChapter = onOpenChapter)
                            IconButton(onClick = { showAppearance = true }) { Icon(Icons.Filled.FormatSize, contentDescription = "Оформление") }
                        }
                    }
                }
            } else if (state.loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                ReaderError(state.error ?: "Не удалось открыть главу", onRetry, Modifier.align(Alignment.Center).padding(24.dp))
            }
        }
    }

    if (showContents && navigation != null) {
        val items = navigation.all
        val row = ChapterContentsSheetItem(items, chapterId) { id ->
            showContents = false
            onOpenChapter(id)
        }
        ModalBottomSheet(onDismissRequest = { showContents = false }) {
            Text("Оглавление", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 16.dp))
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = items.size,
                    key = ChapterContentsSheetKey(items) { it.id },
                    contentType = ChapterContentsSheetContentType(items, ChapterContentsSheetContentTypeDefault),
                ) { index -> row(this, index) }
            }
        }
    }
    if (showAppearance) {
        ModalBottomSheet(onDismissRequest = { showAppearance = false }) {
            ReaderAppearanceControls(appearance) { changed ->
                scope.launch { saveReaderAppearance(readerPrefs, changed) }
            }
        }
    }
}

@Composable
private fun ChapterStepButton(target: FanficChapterNavItemDto?, forward: Boolean, onOpenChapter: (Long) -> Unit) {
    IconButton(onClick = { target?.let { onOpenChapter(it.id) } }, enabled = target != null) {
        Icon(
            if (forward) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = if (forward) "Следующая глава" else "Предыдущая глава",
        )
    }
}

@Composable
private fun ReaderError(message: String, onRetry: () -> Unit, modifier: Modifier) {
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.errorContainer, modifier = modifier) {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(message, color = MaterialTheme.colorScheme.onErrorContainer, textAlign = TextAlign.Center)
            Button(onClick = onRetry) { Text("Повторить") }
        }
    }
}

/**
 * "2 из 5" for the second of five chapters; empty when the chapter is not in the contents.
 */
internal fun readerPositionLabel(navigation: FanficChapterNavigationDto?, chapterId: Long): String {
    val all = navigation?.all.orEmpty()
    val index = all.indexOfFirst { it.id == chapterId }
    return if (index < 0) "" else "${index + 1} из ${all.size}"
}

/**
 * The server's heading when it sends one; otherwise the kind ("Глава" when none) with its number
 * unless the kind hides numbers.
 */
internal fun FanficChapterNavItemDto.chapterHeading(): String {
    kind_head?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val kind = kind_title?.trim().orEmpty().ifEmpty { "Глава" }
    val number = kind_num ?: chapter_order
    return if (number != null && kind_use_number != 0 && kind_show_number != 0) "$kind $number" else kind
}
