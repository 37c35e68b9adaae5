/*
 * Fixed palette for the light and dark themes, plus semantic status colors and translucent scrims.
 * Theme.kt maps the base palette into Material color schemes. Each value is packed as 0xAARRGGBB,
 * so the leading FF marks a fully opaque color.
 */
package ru.renvano.chat.ui.theme

import androidx.compose.ui.graphics.Color

// Light Theme
val BluePrimaryLight = Color(0xFF3E63DD)
val BluePrimaryContainerLight = Color(0xFFDCE7FF)
val BlueSecondaryLight = Color(0xFF5C6F91)
val BlueSecondaryContainerLight = Color(0xFFDFE5F5)
val BackgroundLight = Color(0xFFF4F6FB)
val SurfaceLight = Color(0xFFFBFCFF)
val SurfaceLightDim = Color(0xFFF0F3FA)
val SurfaceVariantLight = Color(0xFFE2E8F3)
val OutlineLight = Color(0xFFBBC4D4)
val TextPrimaryLight = Color(0xFF171C26)
val TextSecondaryLight = Color(0xFF5C6678)
val TextOnPrimaryLight = Color(0xFFFFFFFF)
val TextOnContainerLight = Color(0xFF102A5C)

// Dark Theme
val BluePrimaryDark = Color(0xFFADC6FF)
val BluePrimaryContainerDark = Color(0xFF1E3A78)
val BlueSecondaryDark = Color(0xFFBEC6DC)
val BlueSecondaryContainerDark = Color(0xFF44495A)
val BackgroundDark = Color(0xFF0D1118)
val SurfaceDark = Color(0xFF121722)
val SurfaceDarkDim = Color(0xFF0F141D)
val SurfaceVariantDark = Color(0xFF263041)
val OutlineDark = Color(0xFF3D4758)
val TextPrimaryDark = Color(0xFFEAF0FF)
val TextSecondaryDark = Color(0xFFB2BDD1)
val TextOnPrimaryDark = Color(0xFF0E1B36)
/**
 * TextOnContainerDark has the same value as BluePrimaryContainerLight. The light container fill is
 * reused as text color on dark containers.
 */
val TextOnContainerDark = Color(0xFFDCE7FF)

// Semantic Colors
val SuccessLight = Color(0xFF1E8E5A)
val SuccessDark = Color(0xFF76D7A7)
val ErrorLight = Color(0xFFBA1A1A)
val ErrorDark = Color(0xFFFFB4AB)
val WarningLight = Color(0xFFB26A00)
val WarningDark = Color(0xFFFFB951)

// Effects
val BlackScrim = Color(0x99000000)
/**
 * The alpha here is 0x66, which is 102/255 or about 40% opacity. BlackScrim above uses 0x99, which
 * is 153/255 or about 60%.
 */
val WhiteScrim = Color(0x66FFFFFF)
