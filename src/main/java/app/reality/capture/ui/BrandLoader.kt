/*
 * Draws the logo mark as a loading indicator whose opacity pulses without end: an infinite
 * transition drives a float animation, and its value is read inside a graphics layer on each
 * frame.
 */
package app.reality.capture.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.reality.capture.R

/**
 * Brand loading indicator — the logo mark with an infinite alpha pulse
 * between 0.35 and 1.
 *
 * @param modifier outer modifier.
 * @param width logo width. Defaults to 64dp.
 */
@Composable
fun BrandLoader(
    modifier: Modifier = Modifier,
    width: Dp = 64.dp,
) {
    val transition = rememberInfiniteTransition(label = "brandLoader")
    // Each 700 ms tween eases from 0.35 to 1, then Reverse plays it back from 1 to 0.35, so one
    // full fade-in and fade-out cycle takes 1400 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "brandLoaderAlpha",
    )
    // Alpha is set inside the graphicsLayer lambda so the changing value is applied at draw time,
    // and the null contentDescription marks the image as decorative for accessibility services.
    Image(
        painter = painterResource(R.drawable.logo_mark),
        contentDescription = null,
        modifier = modifier.width(width).graphicsLayer { this.alpha = alpha },
    )
}
