package ru.renvano.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The getter builds a new lambda on every read instead of holding one shared instance.
 */
internal val lambda1: @Composable () -> Unit get() = { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) }

internal val lambda2: @Composable () -> Unit get() = { Icon(Icons.Default.PlayArrow, null) }

/**
 * The RowScope receiver lets this lambda be passed to content slots that lay out in a Row.
 */
internal val lambda3: @Composable RowScope.() -> Unit get() = { Icon(Icons.Default.Refresh, null) }

internal val lambda4: @Composable RowScope.() -> Unit get() = { Icon(Icons.Default.Close, null) }
