/*
 * Holds the palette constants that Theme.kt maps onto Material colour roles for a dark scheme;
 * each value is a fixed ARGB hex literal passed to Compose's Color.
 */
package app.reality.capture.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * bg fills the background, scrim, lowest surface container and the on-colour for secondary and
 * tertiary.
 */
val bg = Color(0xFF0B0D10)
val panel = Color(0xFF14171C)
val panel2 = Color(0xFF1B1F26)
val line = Color(0xFF272C34)
val ink = Color(0xFFE8EBEF)
val muted = Color(0xFF9AA3AD)
val Muted2 = Color(0xFF6B7280)

val brandGreen = Color(0xFF34D399)
val BrandGreenDeep = Color(0xFF065F46)
val OnBrandGreen = Color(0xFF06241A)
val brandBlue = Color(0xFF60A5FA)
val BrandBlueDeep = Color(0xFF1E3A8A)
/**
 * brandAmber also serves as the theme's error colour.
 */
val brandAmber = Color(0xFFFBBF24)
val BrandAmberDeep = Color(0xFF78350F)
val OnBrandAmber = Color(0xFF241804)
val tierGray = Color(0xFF9CA3AF)
val TierGrayDeep = Color(0xFF374151)

val NeutralTier = Color(0xFF5B6675)
