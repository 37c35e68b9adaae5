/*
 * Builds two fixed Material 3 color schemes from the palette. It then wraps composable content in
 * MaterialTheme with one of them and AppTypography. RenvaNoChatTheme chooses between only these
 * two schemes. By default it follows the system dark-mode setting read at composition.
 */
package ru.renvano.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Any role not passed here, such as tertiary, keeps the default value of lightColorScheme. Only
 * primary, secondary, background, surface, error and outline roles take the app palette.
 */
private val LightColors = lightColorScheme(
    primary = BluePrimaryLight,
    onPrimary = TextOnPrimaryLight,
    primaryContainer = BluePrimaryContainerLight,
    onPrimaryContainer = TextOnContainerLight,
    secondary = BlueSecondaryLight,
    onSecondary = TextOnPrimaryLight,
    secondaryContainer = BlueSecondaryContainerLight,
    onSecondaryContainer = TextPrimaryLight,
    background = BackgroundLight,
    onBackground = TextPrimaryLight,
    surface = SurfaceLight,
    onSurface = TextPrimaryLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = TextSecondaryLight,
    error = ErrorLight,
    onError = TextOnPrimaryLight,
    outline = OutlineLight,
)

private val DarkColors = darkColorScheme(
    primary = BluePrimaryDark,
    onPrimary = TextOnPrimaryDark,
    primaryContainer = BluePrimaryContainerDark,
    onPrimaryContainer = TextOnContainerDark,
    secondary = BlueSecondaryDark,
    onSecondary = TextOnPrimaryDark,
    secondaryContainer = BlueSecondaryContainerDark,
    onSecondaryContainer = TextPrimaryDark,
    background = BackgroundDark,
    onBackground = TextPrimaryDark,
    surface = SurfaceDark,
    onSurface = TextPrimaryDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = TextSecondaryDark,
    error = ErrorDark,
    onError = TextOnPrimaryDark,
    outline = OutlineDark,
)

/**
 * Passing darkTheme explicitly overrides the system setting, for example to force a theme in a
 * preview.
 */
@Composable
fun RenvaNoChatTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
