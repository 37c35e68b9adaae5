/*
 * Defines the four top-level sections of the main screen. Each entry pairs a navigation route with
 * a Russian label, an outlined icon for the unselected state and a filled icon for the selected
 * state.
 */
package ru.renvano.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Anything that iterates entries gets them in declaration order: Chats, Fanfics, Profile and then
 * Settings.
 */
internal enum class MainSection(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
) {
    /**
     * Each route shares the "main/" prefix, and the routes must stay distinct so that each section
     * can be told apart.
     */
    Chats(
        route = "main/chats",
        label = "Чаты",
        icon = Icons.Outlined.ChatBubbleOutline,
        selectedIcon = Icons.Filled.ChatBubble,
    ),
    Fanfics(
        route = "main/fanfics",
        label = "Фанфики",
        icon = Icons.Outlined.MenuBook,
        selectedIcon = Icons.Filled.MenuBook,
    ),
    Profile(
        route = "main/profile",
        label = "Профиль",
        icon = Icons.Outlined.PersonOutline,
        selectedIcon = Icons.Filled.Person,
    ),
    Settings(
        route = "main/settings",
        label = "Настройки",
        icon = Icons.Outlined.Settings,
        selectedIcon = Icons.Filled.Settings,
    ),
}
