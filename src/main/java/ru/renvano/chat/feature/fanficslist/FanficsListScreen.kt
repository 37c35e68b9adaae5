/*
 * Draws the fanfic catalog as a single lazy list: a search header, then an error banner, a loading
 * or empty placeholder, the cards and a load-more row. All data comes from FanficsListUiState, and
 * every edit is reported through a callback instead of being kept locally. Typing into the query
 * or a filter field only reports the text. A search is requested separately through
 * onSubmitSearch, which the search icon, the keyboard's search action and the Apply button all
 * call. Cards are keyed by fanfic id through a lookup built from the same item list that renders
 * them.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.renvano.chat.core.model.FanficCardDto
import ru.renvano.chat.feature.fanficdetails.DetailPill
import ru.renvano.chat.feature.fanficdetails.normalizeRatingLabel

/**
 * The catalog: search block with mode, sort and filter pills, the cards, and a load-more row while
 * pages remain. Loads the first page when shown with nothing loaded yet.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FanficsListScreen(
    state: FanficsListUiState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onQueryChange: (String) -> Unit,
    onFandomChange: (String) -> Unit,
    onAuthorChange: (String) -> Unit,
    onRatingChange: (String) -> Unit,
    onCategoryChange: (String) -> Unit,
    onTagsChange: (String) -> Unit,
    onCharactersChange: (String) -> Unit,
    onCatalogModeChange: (String) -> Unit,
    onAiFilterChange: (String) -> Unit,
    onSortChange: (String) -> Unit,
    onSubmitSearch: () -> Unit,
    onToggleFilters: () -> Unit,
    onOpenFanfic: (Long) -> Unit,
) {
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every state
    // change. It skips the refresh when items are already present, a load is running, or an error
    // is shown, so a failed load is not retried automatically.
    LaunchedEffect(Unit) {
        if (state.items.isEmpty() && !state.loading && state.error == null) onRefresh()
    }
    // The list is widened to List<Any?> so the same list can be handed to the key, content-type
    // and item helpers.
    val cards: List<Any?> = state.items
    // The key for each card comes from its FanficCardDto id.
    val keyOf = FanficsListKeyLookup({ card -> (card as FanficCardDto).id }, cards)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The whole search block is one list item, so it scrolls away together with the cards.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Фанфики", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = state.query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("Поиск по названию") },
                    trailingIcon = {
                        IconButton(onClick = onSubmitSearch) { Icon(Icons.Filled.Search, contentDescription = "Найти") }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSubmitSearch() }),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    with(FanficsListCatalogModePills(state, onCatalogModeChange)) { Content() }
                }
                // The extra filter pill row is shown only while the catalog mode is exactly "ai".
                if (state.catalogMode == "ai") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SearchBlockFilterPills(state, onAiFilterChange)
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    with(FanficsListSortAndFilterPills(state, onSortChange, onToggleFilters)) { Content() }
                }
                // The six filter fields and Apply appear only while filters are expanded. Each
                // field's keyboard search action also submits.
                if (state.filtersExpanded) {
                    FilterField("Фэндом", state.fandom, onFandomChange, onSubmitSearch)
                    FilterField("Автор", state.author, onAuthorChange, onSubmitSearch)
                    FilterField("Рейтинг", state.rating, onRatingChange, onSubmitSearch)
                    FilterField("Категория", state.category, onCategoryChange, onSubmitSearch)
                    FilterField("Метки", state.tags, onTagsChange, onSubmitSearch)
                    FilterField("Персонажи", state.characters, onCharactersChange, onSubmitSearch)
                    Button(onClick = onSubmitSearch, modifier = Modifier.fillMaxWidth()) { Text("Применить") }
                }
            }
        }
        // An error banner is shown whenever an error is set, even above cards that are already
        // loaded.
        state.error?.let { err -> item { with(FanficsListErrorBanner(err)) { Content() } } }
        // The spinner covers only a first load with nothing to show. When cards exist, loading
        // progress belongs to the load-more row. "Nothing found" requires no error, so the banner
        // and this text never show together.
        if (state.loading && state.items.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
        } else if (state.items.isEmpty() && state.error == null) {
            item {
                Text(
                    "Ничего не найдено",
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // If the lookup yields no key, the index is used instead. Ids must be unique across all
        // loaded pages, because LazyColumn rejects duplicate keys. The default content-type
        // function returns null for every card.
        items(
            count = cards.size,
            key = { i -> keyOf(i) ?: i },
            contentType = FanficsListContentTypeLookup(FanficsListContentTypeDefault, cards),
        ) { i ->
            with(FanficsListItem(cards, onOpenFanfic)) { Content(i) }
        }
        // The row shows only while the current page is below the page count. For example, page 1
        // of 3 shows it, page 3 of 3 hides it, and a count of 0 never shows it.
        if (state.page < state.pages) {
            item { with(FanficsListLoadMoreItem(state, onLoadMore)) { Content() } }
        }
    }
}

/**
 * A single-line labelled field whose keyboard search action calls onSubmit, not onValueChange.
 */
@Composable
private fun FilterField(label: String, value: String, onValueChange: (String) -> Unit, onSubmit: () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
    )
}

/**
 * A chip whose selected look is driven entirely by the caller.
 */
@Composable
internal fun SortPill(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/**
 * The cover is drawn only for a non-blank URL, cropped to 72 by 104dp. Without one, the text
 * column starts at the card's left padding.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FanficCard(dto: FanficCardDto, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (dto.cover_url.isNotBlank()) {
                AsyncImage(
                    model = dto.cover_url,
                    contentDescription = dto.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(width = 72.dp, height = 104.dp).clip(RoundedCornerShape(12.dp)),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(dto.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Blank author or fandom parts are dropped before joining. If both are blank, the
                // line is empty but still takes space.
                Text(
                    listOf(dto.author_name, dto.fandom_name).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The pill uses the normalized rating label, not the raw value, and is skipped
                    // when normalization yields a blank string.
                    normalizeRatingLabel(dto.rating).takeIf { it.isNotBlank() }?.let { DetailPill(it) }
                    if (dto.category.isNotBlank()) DetailPill(dto.category, subtle = true)
                    if (dto.status_text.isNotBlank()) DetailPill(dto.status_text, subtle = true)
                    if (dto.is_ai) DetailPill("ИИ", subtle = true)
                }
                if (dto.description_preview.isNotBlank()) {
                    // The preview is cut to four lines with an ellipsis.
                    Text(dto.description_preview, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
                if (dto.tags.isNotEmpty()) {
                    Text(
                        dto.tags.joinToString(", "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The likes part always contains the heart, so only size_line can drop out. For
                // example, a blank size with 12 likes shows just "♥ 12".
                Text(
                    listOf(dto.size_line, "♥ ${dto.likes_count}").filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The button stays in place while loading, and only its inner content depends on loadingMore.
 */
@Composable
internal fun LoadMoreBlock(loadingMore: Boolean, onLoadMore: () -> Unit) {
    OutlinedButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth()) {
        with(FanficsListLoadMoreBlockContent(loadingMore)) { Content() }
    }
}

/**
 * Shows the error text exactly as given, on the theme's error container colours.
 */
@Composable
internal fun ErrorBanner(err: String) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(err, modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onErrorContainer)
    }
}
