/*
 * Two navigation layout modes, compact and expanded.
 */
package ru.renvano.chat.ui

internal enum class NavLayoutMode { COMPACT, EXPANDED }
