package app.reality.capture.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Only a dark scheme is defined, so the app renders dark whatever the system setting. Error roles
 * use amber, so error-styled components show amber.
 */
private val RialitiColors = darkColorScheme(
    primary = BrandGreen,
    onPrimary = OnBrandGreen,
    primaryContainer = BrandGreenDeep,
    onPrimaryContainer = BrandGreen,
    secondary = BrandBlue,
    onSecondary = Bg,
    secondaryContainer = BrandBlueDeep,
    onSecondaryContainer = BrandBlue,
    tertiary = TierGray,
    onTertiary = Bg,
    tertiaryContainer = TierGrayDeep,
    onTertiaryContainer = TierGray,
    background = Bg,
    onBackground = Ink,
    surface = Panel,
    onSurface = Ink,
    surfaceVariant = Panel2,
    onSurfaceVariant = Muted,
    error = BrandAmber,
    onError = OnBrandAmber,
    errorContainer = BrandAmberDeep,
    onErrorContainer = BrandAmber,
    outline = Line,
    outlineVariant = Line,
    scrim = Bg,
    surfaceContainer = Panel,
    surfaceContainerHigh = Panel2,
    surfaceContainerHighest = Panel2,
    surfaceContainerLow = Panel,
    surfaceContainerLowest = Bg,
)

/**
 * large and extraLarge share 16dp, so the largest components get no extra rounding.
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
    // Settings other than colours, shapes and typography keep their defaults.
    MaterialTheme(
        colorScheme = RialitiColors,
        shapes = RialitiShapes,
        typography = RialitiTypography,
        content = content,
    )
}
