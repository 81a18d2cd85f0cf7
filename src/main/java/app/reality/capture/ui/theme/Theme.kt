/*
 * Builds the app's Material 3 theme from a dark colour scheme over the Color.kt palette, a
 * rounded-corner shape scale and a typography set, all applied together by RialitiTheme. The
 * scheme and shapes are private top-level values, so screens reach them only through MaterialTheme
 * inside a RialitiTheme block.
 */
package app.reality.capture.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each brand hue fills its role, its Deep variant fills the container, and the hue itself is
 * reused as the on-container colour, so container text stays tinted.
 */
private val RialitiColors = darkColorScheme(
    primary = brandGreen,
    onPrimary = OnBrandGreen,
    primaryContainer = BrandGreenDeep,
    onPrimaryContainer = brandGreen,
    secondary = brandBlue,
    onSecondary = bg,
    secondaryContainer = BrandBlueDeep,
    onSecondaryContainer = brandBlue,
    tertiary = tierGray,
    onTertiary = bg,
    tertiaryContainer = TierGrayDeep,
    onTertiaryContainer = tierGray,
    background = bg,
    onBackground = ink,
    surface = panel,
    onSurface = ink,
    surfaceVariant = panel2,
    onSurfaceVariant = muted,
    error = brandAmber,
    onError = OnBrandAmber,
    errorContainer = BrandAmberDeep,
    onErrorContainer = brandAmber,
    outline = line,
    outlineVariant = line,
    scrim = bg,
    surfaceContainer = panel,
    surfaceContainerHigh = panel2,
    surfaceContainerHighest = panel2,
    surfaceContainerLow = panel,
    surfaceContainerLowest = bg,
)

/**
 * Radii rise 6, 10, 12, 16, and large and extraLarge share 16.dp, so both slots give identical
 * corners.
 */
private val RialitiShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(16.dp),
)

@Composable
fun RialitiTheme(content: @Composable () -> Unit) {
    // Everything composed inside content reads these colours, shapes and typography from
    // MaterialTheme.
    MaterialTheme(
        colorScheme = RialitiColors,
        shapes = RialitiShapes,
        typography = RialitiTypography,
        content = content,
    )
}
