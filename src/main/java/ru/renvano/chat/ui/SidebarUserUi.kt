package ru.renvano.chat.ui

/**
 * Equality covers all four fields, and avatarUrl may be null.
 */
private data class SidebarUserUi(
    val title: String,
    val subtitle: String,
    val avatarUrl: String?,
    val isPatron: Boolean,
)
