/*
 * Draws a looping verification animation on a Canvas: two glyph outlines, parsed once from SVG
 * path data, are drawn as grey ghosts and then filled with gradients that a moving mask reveals. A
 * single infinite transition value t drives everything; seg turns t into eased progress for each
 * glyph, and a fade term dims both reveals near the cycle's end. All geometry, brushes and masked
 * layer bounds are in viewBox units, so masked must run inside the scale transform set up in
 * VerifyLoader.
 */
package app.reality.capture.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
  Animated verification loader: a letter glyph and a check, drawn in
  gradients over faint ghosts of both, each revealed by a glossy sweep.
  One 2.2 s cycle, looping.
*/

// viewBox of the glyph geometry
private const val VW = 284f
/**
 * Together with VW this sets the aspect ratio used for the canvas height.
 */
private const val VH = 233f

// letter outline, filled EvenOdd
private const val LETTER_D =
    "M152.6 19.5 L143.3 14.8 L136.2 12.3 L123.4 9.2 L117.0 8.9 L110.7 8.0 " +
    "L45.8 8.1 L39.4 9.4 L34.2 11.9 L31.1 14.3 L27.3 18.6 L24.4 24.4 " +
    "L23.0 31.0 L23.1 123.9 L23.6 124.9 L24.8 124.5 L33.3 116.0 L38.0 112.7 " +
    "L47.1 108.2 L53.3 106.1 L58.4 105.3 L59.6 104.7 L60.3 103.7 L60.7 100.7 " +
    "L60.8 45.3 L61.2 43.0 L62.4 42.0 L107.5 41.8 L120.9 44.0 L128.0 46.8 " +
    "L132.8 49.7 L135.9 52.3 L139.3 55.9 L142.6 61.1 L144.3 65.4 L145.8 71.3 " +
    "L146.0 82.2 L145.7 85.2 L143.7 92.2 L142.0 95.8 L139.5 99.6 L133.6 105.5 " +
    "L129.8 108.0 L124.9 110.4 L117.2 112.7 L109.2 114.0 L59.1 114.2 " +
    "L50.1 116.5 L43.2 119.9 L38.3 123.2 L32.6 128.9 L29.0 134.0 L25.6 140.9 " +
    "L24.3 145.8 L23.1 153.0 L23.0 217.0 L23.2 219.1 L23.9 220.2 L26.3 220.7 " +
    "L39.5 220.7 L44.5 219.7 L48.7 217.7 L52.4 215.0 L57.6 208.5 L59.7 203.5 " +
    "L60.7 199.2 L60.9 160.3 L63.0 154.6 L64.9 152.3 L67.1 150.3 L70.0 148.9 " +
    "L74.0 147.8 L112.2 147.7 L127.4 145.6 L133.3 144.1 L147.7 138.8 " +
    "L157.7 132.8 L165.8 126.2 L173.1 116.8 L178.5 107.2 L181.5 98.9 " +
    "L183.6 89.4 L184.7 77.0 L183.8 71.7 L183.6 66.5 L182.5 61.1 L179.7 52.3 " +
    "L177.2 45.9 L171.4 36.4 L167.5 31.3 L164.8 28.6 L158.6 23.5 Z"

private const val CHECK_D =
    "M276.8 67.2 L275.0 64.8 L272.9 63.4 L270.5 63.2 L267.8 64.1 L260.9 67.7 " +
    "L249.9 75.7 L245.5 79.8 L237.4 85.5 L233.9 89.1 L226.8 95.3 L222.1 100.3 " +
    "L209.9 111.9 L201.6 121.2 L198.4 124.1 L190.6 133.7 L185.4 139.1 " +
    "L175.2 151.3 L162.0 168.3 L157.3 173.7 L156.1 174.0 L154.8 173.2 " +
    "L138.4 154.1 L137.0 152.9 L135.4 152.2 L132.3 152.2 L127.9 153.7 " +
    "L120.7 154.9 L114.3 155.1 L109.7 155.9 L96.9 156.1 L95.9 156.5 L95.4 157.2 " +
    "L95.7 159.6 L116.0 183.6 L118.8 186.3 L124.8 193.3 L135.4 206.6 " +
    "L145.3 216.5 L149.6 219.4 L154.0 220.7 L161.2 220.6 L166.2 218.6 " +
    "L168.6 217.2 L170.8 215.2 L176.9 208.0 L180.7 202.0 L184.4 197.5 " +
    "L185.9 194.8 L213.2 155.3 L215.7 152.5 L217.2 150.0 L227.0 137.5 " +
    "L230.4 131.9 L261.5 92.2 L275.4 76.4 L277.0 73.8 L277.6 72.0 L277.6 69.5 Z"

/**
 * Grey drawn at 0.4 alpha under both glyphs, so their outlines stay visible while the coloured
 * fills are hidden or fading.
 */
private val GHOST = Color(0xFF8E99A3)
/**
 * Gradient endpoints are in viewBox units because the brush is drawn under the scale transform; it
 * runs from lower left to upper right across the letter.
 */
private val TealBrush = Brush.linearGradient(
    0.0f to Color(0xFF0C4348), 0.5f to Color(0xFF0E5A62), 1.0f to Color(0xFF0A7875),
    start = Offset(20f, 150f), end = Offset(190f, 30f),
)
private val GreenBrush = Brush.linearGradient(
    0.0f to Color(0xFF1A7F58), 0.5f to Color(0xFF2BB268), 1.0f to Color(0xFF42CF7C),
    start = Offset(140f, 210f), end = Offset(258f, 62f),
)

// easings for the letter and check sweeps
private val LetterEase = CubicBezierEasing(0.45f, 0.05f, 0.55f, 0.95f)
/**
 * Starts quickly and settles slowly, while LetterEase is symmetric, so LetterEase.transform(0.5)
 * is exactly 0.5.
 */
private val CheckEase = CubicBezierEasing(0.25f, 0.10f, 0.25f, 1f)

/**
 * size sets the width; the height follows from VH / VW, so 84 dp wide gives about 68.9 dp tall.
 */
@Composable
fun VerifyLoader(
    modifier: Modifier = Modifier,
    size: Dp = 84.dp,
) {
    // EvenOdd turns the letter's inner contours into holes; remember parses each string once
    // rather than on every recomposition.
    val letter = remember { parse(LETTER_D).apply { fillType = PathFillType.EvenOdd } }
    val check = remember { parse(CHECK_D) }

    // 0→1 over one 2.2 s cycle, restarting each time
    val t by rememberInfiniteTransition(label = "verifyLoader").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2200, easing = LinearEasing)),
        label = "verifyLoaderT",
    )

    // Each frame redraws from t, so no drawing state carries over between frames.
    Canvas(
        modifier = modifier.size(size, size * (VH / VW)),
    ) {
        // One factor serves both axes because the height was derived from the same aspect ratio.
        val s = this.size.width / VW
        // scale the canvas transform about the origin so inner geometry is
        // plain viewBox-unit coordinates
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // faint ghosts of both glyphs
            drawPath(letter, GHOST, alpha = 0.4f)
            drawPath(check, GHOST, alpha = 0.4f)

            // sweep opacity, fading 1 → 0 near the end of the cycle; skip once fully gone
            val sweepAlpha = when {
                // Full strength for most of the cycle; at t = 0.915 the alpha is 1 - 0.055 / 0.11
                // = 0.5.
                t < 0.86f -> 1f
                t < 0.97f -> 1f - (t - 0.86f) / 0.11f
                else -> 0f
            }
            // This leaves only the transform block, so the ghosts stay on screen from t = 0.97
            // until the loop restarts.
            if (sweepAlpha <= 0f) return@withTransform

            // letter reveal + glossy sweep, top→bottom (y 0→322)
            run {
                // The mask is opaque above y - 44 and transparent below y; at t = 0.25 the ramp is
                // 0.5 and y = 161. The top value 322 pushes the fade band to 278 and beyond, clear
                // of the letter's lowest point near 220.7, so the letter ends fully shown.
                val y = seg(t, 0.05f, 0.45f, LetterEase) * 322f
                masked(
                    letter, TealBrush,
                    Brush.linearGradient(
                        listOf(Color.White.copy(alpha = sweepAlpha), Color.Transparent),
                        start = Offset(0f, y - 44f), end = Offset(0f, y),
                    ),
                )
            }
            // check reveal + sweep, bottom→top (x 76→324, y 238→52)
            run {
                // The window 0.44 to 0.68 begins just before the letter's ends. Both gradient
                // endpoints move by (248, -186) times p, while their difference stays (36, -27),
                // so the fade band keeps its width and angle as it travels toward the upper right.
                val p = seg(t, 0.44f, 0.68f, CheckEase)
                masked(
                    check, GreenBrush,
                    Brush.linearGradient(
                        listOf(Color.White.copy(alpha = sweepAlpha), Color.Transparent),
                        start = Offset(76f + 248f * p, 238f - 186f * p),
                        end = Offset(248f * p + 112f, 211f - 186f * p),
                    ),
                )
            }
        }
    }
}

/**
 * Draws [fill] restricted to [mask] — glyph (in the current 284-unit
 * viewport space) under a mask brush authored in the same space.
 */
private fun DrawScope.masked(glyph: Path, fill: Brush, mask: Brush) {
    // saveLayer isolates the glyph so DstIn trims only its own pixels and not the ghosts already
    // drawn underneath; the layer rect is in viewBox units and relies on the caller's scale.
    drawIntoCanvas { canvas ->
        canvas.saveLayer(Rect(0f, 0f, VW, VH), Paint())
        drawPath(glyph, fill)
        // DstIn keeps the glyph pixels, scaled by the mask's alpha at each point, so white areas
        // show the fill, transparent areas erase it and sweepAlpha dims the whole reveal.
        drawRect(mask, topLeft = Offset.Zero, size = Size(VW, VH), blendMode = BlendMode.DstIn)
        // Restoring composites the masked layer onto the canvas.
        canvas.restore()
    }
}

/** Eased 0→1 ramp of [t] between [a] and [b]. */
private fun seg(t: Float, a: Float, b: Float, ease: Easing): Float =
    ease.transform(((t - a) / (b - a)).coerceIn(0f, 1f))

/**
 * Builds a Compose Path from the SVG path data; the paths here use only straight segments and
 * closes.
 */
private fun parse(d: String): Path =
    PathParser().parsePathString(d).toPath()
