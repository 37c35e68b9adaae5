/*
 * Renders the details page of a fanfic from a FanficDetailsUiState and provides the text helpers
 * that page relies on. FanficDetailsScreen chooses between a spinner, an error card and a
 * LazyColumn, and it adds each optional section only when the item's data for it is non-blank or
 * non-empty. Clicks do not navigate here: they go up through the onBack, onOpenFanfic and
 * onOpenChapter callbacks, or through onOpenUrl in the link and audio blocks. The lower functions
 * turn raw server strings into display labels, and they turn a chapter web link or a pair of
 * fallback ids into a ChapterTarget.
 */
package ru.renvano.chat.feature.fanficdetails

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import java.util.Locale
import ru.renvano.chat.core.model.FanficAudioDto
import ru.renvano.chat.core.model.FanficAuthorSocialsDto
import ru.renvano.chat.core.model.FanficCycleDto
import ru.renvano.chat.core.model.FanficTeamMemberDto

/**
 * The spinner and the error card appear only while state.item is null, so a screen that already
 * has an item keeps showing it during a reload and after a later error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FanficDetailsScreen(
    state: FanficDetailsUiState,
    onBack: () -> Unit,
    onOpenFanfic: (Long) -> Unit,
    onOpenChapter: (Long, Long) -> Unit
) {
    // The context is read once at the top level and then passed into the socials and audio items
    // built below.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { FanficDetailsTitle(state = state) },
                navigationIcon = { BackNavigationIcon(onBack = onBack) }
            )
        }
    ) { padding ->
        if (state.loading && state.item == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning from the Scaffold content lambda ends this frame's content, so nothing
            // below is drawn while loading.
            return@Scaffold
        }
        if (state.error != null && state.item == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(18.dp),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    ErrorContent(state = state)
                }
            }
            return@Scaffold
        }
        // If there is no item, no loading flag and no error, the body stays empty.
        val item = state.item ?: return@Scaffold
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The summary card is always first, and every later section depends on its own field,
            // so a sparse item gives a short list.
            item { with(FanficDetailsSurfaceItem(item)) { Content() } }
            if (item.description.isNotBlank()) item { with(FanficDescriptionItem(item)) { Content() } }
            if (item.dedication.isNotBlank()) item { with(FanficDedicationItem(item)) { Content() } }
            if (item.notes.isNotBlank()) item { with(FanficNotesItem(item)) { Content() } }
            if (item.characters.isNotBlank()) item { CharactersBlock(item = item) }
            if (item.pairings.isNotBlank()) item { PairingsBlock(item = item) }
            if (item.tags.isNotEmpty()) item { TagsBlock(item = item) }
            item.cycle?.let { cycle -> item { CycleBlock(cycle = cycle, onOpenFanfic = onOpenFanfic) } }
            if (item.team.isNotEmpty()) item { TeamBlock(team = item.team) }
            val socials = item.author_socials
            // This checks the same eight fields that SocialsBlock filters, so an object whose
            // fields are all null or blank adds no row.
            if (socials != null && listOf(
                    socials.telegram,
                    socials.boosty,
                    socials.vk,
                    socials.pinterest,
                    socials.author_today,
                    socials.max,
                    socials.fanfix,
                    socials.ficbook
                ).any { !it.isNullOrBlank() }
            ) {
                item { with(FanficSocialsItem(socials, context)) { Content() } }
            }
            if (item.audio.isNotEmpty()) {
                item { with(FanficAudioItem(item, context)) { Content() } }
            }
            item {
                ChaptersHeader()
            }

            // Chapter ids serve as LazyColumn keys and must be unique within the list, because
            // Compose rejects duplicate keys. The index is passed along separately, for example to
            // number chapters from their list position.
            itemsIndexed(item.chapters, key = { _, chapter -> chapter.id }) { index, chapter ->
                ChapterItem(
                    item = item,
                    chapter = chapter,
                    index = index,
                    onOpenChapter = onOpenChapter
                )
            }
        }
    }
}

/**
 * A 999.dp corner radius is larger than any pill's height, so the ends are always fully rounded.
 * The subtle flag switches both the background and the text colour to the surface-variant pair so
 * contrast is kept.
 */
@Composable
fun DetailPill(text: String, subtle: Boolean = false) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = if (subtle) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = if (subtle) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Renders the body as HTML through QuillHtml, whereas PlainDetailBlock below shows the same card
 * layout with plain text.
 */
@Composable
fun HtmlDetailBlock(title: String, html: String) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp),
        tonalElevation = 2.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            QuillHtml(html = html, color = MaterialTheme.colorScheme.onSurfaceVariant.toArgb())
        }
    }
}

@Composable
fun PlainDetailBlock(title: String, text: String) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp),
        tonalElevation = 2.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The cleaned string is cached until html changes. The TextView is built once in factory, and
 * update runs again whenever color or cleanHtml change. Setting LinkMovementMethod is what makes
 * anchor spans respond to taps. Without it, links would show but not open.
 */
@Composable
private fun QuillHtml(html: String, color: Int) {
    // Drop empty paragraphs before rendering
    val cleanHtml = remember(html) { html.replace("<p><br></p>", "").trim() }
    AndroidView(
        factory = {
            TextView(it).apply {
                movementMethod = LinkMovementMethod.getInstance()
                setLinksClickable(true)
                setLineSpacing(0f, 1.15f)
                textSize = 16f
            }
        },
        modifier = Modifier.fillMaxWidth(),
        update = { view ->
            view.setTextColor(color)
            view.text = HtmlCompat.fromHtml(cleanHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    )
}

/**
 * The previous and next rows appear only when those neighbours exist, and tapping one calls
 * onOpenFanfic with that neighbour's fanfic_id. The description line is skipped when it is blank.
 */
@Composable
fun CycleBlock(cycle: FanficCycleDto, onOpenFanfic: (Long) -> Unit) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp),
        tonalElevation = 2.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Цикл", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(cycle.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            if (cycle.description.isNotBlank()) {
                Text(cycle.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            DetailPill("${cycle.works_count} работ")
            cycle.prev?.let { prev ->
                Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().clickable { onOpenFanfic(prev.fanfic_id) }) {
                    CyclePrevContent(item = prev)
                }
            }
            cycle.next?.let { next ->
                Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().clickable { onOpenFanfic(next.fanfic_id) }) {
                    CycleNextContent(item = next)
                }
            }
        }
    }
}

@Composable
fun TeamBlock(team: List<FanficTeamMemberDto>) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp),
        tonalElevation = 2.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Команда", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Each member gets its own rounded tile, in list order. An empty team would leave only
            // the heading, which is why the caller checks isNotEmpty first.
            team.forEach { member ->
                Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                    TeamMemberContent(member = member)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SocialsBlock(dto: FanficAuthorSocialsDto, onOpenUrl: (String) -> Unit) {
    // listOfNotNull keeps the fixed order of these eight entries and drops any that are null or
    // blank. For example, only telegram and vk being set gives two chips, in that order.
    val socials = listOfNotNull(
        dto.telegram?.takeIf { it.isNotBlank() }?.let { "Telegram" to it },
        dto.boosty?.takeIf { it.isNotBlank() }?.let { "Boosty" to it },
        dto.vk?.takeIf { it.isNotBlank() }?.let { "VK" to it },
        dto.pinterest?.takeIf { it.isNotBlank() }?.let { "Pinterest" to it },
        dto.author_today?.takeIf { it.isNotBlank() }?.let { "Author.Today" to it },
        dto.max?.takeIf { it.isNotBlank() }?.let { "MAX" to it },
        dto.fanfix?.takeIf { it.isNotBlank() }?.let { "FanFics.me" to it },
        dto.ficbook?.takeIf { it.isNotBlank() }?.let { "Ficbook" to it }
    )
    // With no usable link the function returns before emitting anything, so no empty card is
    // drawn.
    if (socials.isEmpty()) return

    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp),
        tonalElevation = 2.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Ссылки автора", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                socials.forEach { (label, url) ->
                    AssistChip(
                        onClick = { onOpenUrl(url) },
                        enabled = true,
                        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    )
                }
            }
        }
    }
}

@Composable
fun AudioBlock(audio: List<FanficAudioDto>, onOpenUrl: (String) -> Unit) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp),
        tonalElevation = 2.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Аудиоверсия", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            audio.forEach { item ->
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxWidth().clickable { onOpenUrl(item.absolute_url.ifBlank { item.url }) }
                ) {
                    AudioItemContent(item)
                }
            }
        }
    }
}

/**
 * The match ignores case and uses Locale.ROOT so the result does not depend on the device
 * language: "BETA" gives "Бета". Any unknown role is returned unchanged, with its original case.
 */
fun roleTitle(raw: String): String = when (raw.lowercase(Locale.ROOT)) {
    "author" -> "Автор"
    "coauthor" -> "Соавтор"
    "beta" -> "Бета"
    "gamma" -> "Гамма"
    else -> raw
}

/**
 * (3, 7) gives "Главы: 3–7", (3, null) gives "С главы 3", (null, 7) gives "До главы 7", and two
 * nulls give an empty string.
 */
fun buildChapterRangeText(from: Int?, to: Int?): String = when {
    from != null && to != null -> "Главы: $from–$to"
    from != null -> "С главы $from"
    to != null -> "До главы $to"
    else -> ""
}

/**
 * Strips an optional leading "Рейтинг" (the match is case-sensitive), then removes spaces and adds
 * the word back with a trailing "+". "18" gives "Рейтинг 18+", "85 %" becomes "85%" and gives
 * "Рейтинг 85+", and "16+" stays "Рейтинг 16+". A blank input, or a bare "Рейтинг", makes ifBlank
 * return "" from the whole function.
 */
fun normalizeRatingLabel(raw: String): String {
    val clean = raw.trim().removePrefix("Рейтинг").trim().ifBlank { return "" }
    val digits = clean.replace(" ", "")
    return when {
        digits.matches(Regex("\\d+")) -> "Рейтинг ${digits}+"
        digits.matches(Regex("\\d+%")) -> "Рейтинг ${digits.filter(Char::isDigit)}+"
        digits.matches(Regex("\\d+\\+")) -> "Рейтинг $digits"
        // This case covers a percent sign mixed with other characters. "~90%" keeps only its
        // digits and gives "Рейтинг 90+", while "ab%" has no digits and gives "Рейтинг ab+".
        clean.contains("%") -> {
            val number = digits.filter(Char::isDigit)
            if (number.isBlank()) "Рейтинг ${clean.replace('%', '+')}" else "Рейтинг ${number}+"
        }
        else -> "Рейтинг ${clean.replace('%', '+')}"
    }
}

/**
 * The link takes priority. The fallback ids are used only if the link does not parse and both ids
 * are above zero. A zero or negative id, for example a missing value sent as 0, yields null.
 */
fun resolveChapterTarget(
    fallbackFanficId: Long,
    fallbackChapterId: Long,
    webUrl: String?
): ChapterTarget? {
    parseChapterTargetFromUrl(webUrl)?.let { return it }
    return if (fallbackFanficId > 0L && fallbackChapterId > 0L) {
        ChapterTarget(fanficId = fallbackFanficId, chapterId = fallbackChapterId)
    } else {
        null
    }
}

/**
 * find searches anywhere in the string, but after the chapter number only the end of the string or
 * a tail starting with "/", "?" or "#" is accepted. So ".../fanfic/12/chapter/34?page=2" gives
 * (12, 34), and ".../chapter/34abc" gives null. An id too long for a Long also makes toLongOrNull
 * return null, which sends the caller to its fallback ids.
 */
private fun parseChapterTargetFromUrl(webUrl: String?): ChapterTarget? {
    val value = webUrl?.trim().orEmpty()
    if (value.isBlank()) return null
    val match = Regex("""/fanfic/(\d+)/chapter/(\d+)(?:[/?#].*)?$""").find(value) ?: return null
    val fanficId = match.groupValues.getOrNull(1)?.toLongOrNull() ?: return null
    val chapterId = match.groupValues.getOrNull(2)?.toLongOrNull() ?: return null
    return ChapterTarget(fanficId = fanficId, chapterId = chapterId)
}
