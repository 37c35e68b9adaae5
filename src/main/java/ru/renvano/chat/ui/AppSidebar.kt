/*
 * Builds the chrome around the main screen: a gradient backdrop, the fixed sidebar of the expanded
 * layout, and the drawer sheet and draggable edge handle of the compact layout. AppSidebar and
 * CompactSidebarDrawer share the private SidebarUserHeader and SidebarSections, so both show the
 * same user row and one navigation item per MainSection entry. The drawer adds only a close button
 * beside the header. Nothing here navigates: each item passes its section to the caller's
 * callback. UserAvatar is also used elsewhere at other sizes.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Background behind the main screen: a soft vertical fade from the background to the surface
 * variant colour.
 */
@Composable
internal fun AppBackdrop(content: @Composable () -> Unit) {
    // Both gradient stops come from the current scheme: background at the top, surfaceVariant at
    // the bottom. With fillMaxSize the fade spans the whole screen height.
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.background, colors.surfaceVariant))),
    ) {
        // The background modifier paints the Box itself, so the content is drawn on top of the
        // gradient.
        content()
    }
}

/**
 * Persistent sidebar of the expanded layout.
 */
@Composable
internal fun AppSidebar(
    activeSection: MainSection,
    currentUserTitle: String,
    currentUserSubtitle: String,
    currentUserAvatarUrl: String?,
    currentUserIsPatron: Boolean,
    onNavigate: (MainSection) -> Unit,
) {
    // The width is fixed at 260dp whatever the window size, and the surface takes the full height.
    // The rounded corners apply to all four sides.
    Surface(
        modifier = Modifier
            .width(260.dp)
            .fillMaxHeight(),
        shape = RoundedCornerShape(20.dp),
        tonalElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            SidebarUserHeader(currentUserTitle, currentUserSubtitle, currentUserAvatarUrl, currentUserIsPatron)
            SidebarSections(activeSection, onNavigate)
        }
    }
}

/**
 * Drawer sheet of the compact layout; onCloseClick closes the drawer.
 */
@Composable
internal fun CompactSidebarDrawer(
    activeSection: MainSection,
    currentUserTitle: String,
    currentUserSubtitle: String,
    currentUserAvatarUrl: String?,
    currentUserIsPatron: Boolean,
    onSectionClick: (MainSection) -> Unit,
    onCloseClick: () -> Unit,
) {
    // At 300dp the drawer sheet is wider than the 260dp expanded sidebar.
    ModalDrawerSheet(modifier = Modifier.width(300.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the header whatever width the close button leaves. A long title
                // is then ellipsized instead of pushing the button out of the row.
                Box(modifier = Modifier.weight(1f)) {
                    SidebarUserHeader(currentUserTitle, currentUserSubtitle, currentUserAvatarUrl, currentUserIsPatron)
                }
                IconButton(onClick = onCloseClick) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть меню")
                }
            }
            SidebarSections(activeSection, onSectionClick)
        }
    }
}

/**
 * Handle at the left edge that opens the drawer. It can be dragged up and down; contentOffset is
 * its position as a fraction of the room it has in the container.
 */
@Composable
internal fun CompactSidebarToggle(
    compactContainerHeight: Dp,
    contentOffset: Float,
    onContentOffsetChange: (Float) -> Unit,
    onClick: () -> Unit,
) {
    // travel is the room the handle can move in. A container 600dp high gives 544dp, and
    // contentOffset 0.5 puts the handle's top at 272dp. A container shorter than the handle gives
    // 0, which pins it to the top.
    val handleHeight = 56.dp
    val travel = (compactContainerHeight - handleHeight).coerceAtLeast(0.dp)
    // Drag deltas arrive in pixels, so the travel is converted to pixels to turn a delta into a
    // fraction.
    val travelPx = with(LocalDensity.current) { travel.toPx() }
    // The offset is clamped to 0..1 so that an out-of-range value from the caller can't place the
    // handle outside its travel. It is read through a State so the drag lambda uses the latest
    // value.
    val offset by rememberUpdatedState(contentOffset.coerceIn(0f, 1f))
    // Each drag step divides the pixel delta by travelPx and adds the result to the current
    // offset, clamped to 0..1. For example, travelPx 1000 with a delta of 50 at offset 0.2 reports
    // 0.25. With zero travel a drag reports nothing, which also avoids dividing by zero. The
    // handle moves only after the caller feeds the new value back as contentOffset. A tap goes to
    // onClick instead.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .offset(y = travel * offset)
            .size(width = 28.dp, height = handleHeight)
            .draggable(
                orientation = Orientation.Vertical,
                state = rememberDraggableState { delta ->
                    if (travelPx > 0f) onContentOffsetChange((offset + delta / travelPx).coerceIn(0f, 1f))
                },
            ),
        shape = RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        shadowElevation = 4.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.ChevronRight, contentDescription = "Открыть меню")
        }
    }
}

/**
 * Shows the avatar at 44dp next to a one-line title and subtitle, each ellipsized. For a patron
 * the subtitle gets " · Патрон" appended after it.
 */
@Composable
private fun SidebarUserHeader(title: String, subtitle: String, avatarUrl: String?, isPatron: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        UserAvatar(avatarUrl, size = 44.dp)
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = if (isPatron) "$subtitle · Патрон" else subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Adds one NavigationDrawerItem per MainSection entry, in declaration order. The entry equal to
 * activeSection is marked selected and uses selectedIcon instead of icon. The icons have no
 * content description because the label carries the meaning.
 */
@Composable
private fun SidebarSections(activeSection: MainSection, onClick: (MainSection) -> Unit) {
    MainSection.entries.forEach { section ->
        val selected = section == activeSection
        NavigationDrawerItem(
            label = { Text(section.label) },
            icon = { Icon(if (selected) section.selectedIcon else section.icon, contentDescription = null) },
            selected = selected,
            onClick = { onClick(section) },
            modifier = Modifier.padding(vertical = 2.dp),
        )
    }
}

/**
 * The avatar image, or a person icon when there is none.
 */
@Composable
internal fun UserAvatar(avatarUrl: String?, size: Dp) {
    // The circle clip and primaryContainer background apply to both the image and the placeholder,
    // so both keep the same round shape.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Only a null URL shows the person icon; any non-null URL goes to AsyncImage. Crop scales
        // the image to fill the circle.
        if (avatarUrl != null) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = "Аватар",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}
