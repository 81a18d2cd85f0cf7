package app.reality.capture.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import app.reality.capture.Thumbnails
import app.reality.capture.ui.theme.ink
import app.reality.capture.ui.theme.monoStyle
import app.reality.capture.ui.theme.muted

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The frozen preview of what was captured. Decoding goes through
 * [Thumbnails.reviewFrame] off the main thread. The loader shows while the
 * decode runs; an unreadable file degrades to a quiet placeholder text.
 */
@Composable
fun FrozenCapture(
    file: File,
    mediaType: String,
    modifier: Modifier = Modifier,
    contentDescription: String = "The capture you just took",
) {
    // A new file or media type restarts the whole preview, including the decode.
    key(file.absolutePath, mediaType) {
        // The state starts at Decoding so the loader shows on the first frame. The producer runs
        // in the composition's scope, so leaving the screen or changing the key cancels a decode
        // that is still running.
        val frameState = produceState<Frame>(Frame.Decoding) {
            // Decoding runs on the IO dispatcher so the main thread never blocks. A null result
            // from reviewFrame becomes Unreadable instead of leaving the loader spinning.
            value = withContext(Dispatchers.IO) { Thumbnails.reviewFrame(file, mediaType) }
                ?.let { Frame.Ready(it) } ?: Frame.Unreadable
        }
        // This uses the same black backdrop as CaptureBusyPlaceholder.
        Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
            // Binding the value to f lets the Ready branch smart-cast and reach its bitmap.
            when (val f = frameState.value) {
                Frame.Decoding -> BrandLoader()
                Frame.Unreadable -> Text(
                    text = "Preview unavailable",
                    color = ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                is Frame.Ready -> Image(
                    bitmap = f.bitmap.asImageBitmap(),
                    contentDescription = contentDescription,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Busy placeholder shown while a capture's result isn't ready yet: a
 * [VerifyLoader] above a short [message] naming what's being made.
 */
@Composable
fun CaptureBusyPlaceholder(message: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // The Column wraps its content and the Box centers it, so the loader and message stay
        // together in the middle.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VerifyLoader()
            Spacer(Modifier.height(10.dp))
            Text(text = message, color = muted, style = monoStyle)
        }
    }
}
