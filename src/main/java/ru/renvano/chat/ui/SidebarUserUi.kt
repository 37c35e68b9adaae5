/*
 * Display values for the sidebar user. avatarUrl is nullable, so callers must handle an absent
 * avatar.
 */
package ru.renvano.chat.ui

internal data class SidebarUserUi(
    val title: String,
    val subtitle: String,
    val avatarUrl: String?,
    val isPatron: Boolean,
)
