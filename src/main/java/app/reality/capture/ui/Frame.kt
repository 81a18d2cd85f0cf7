package app.reality.capture.ui

import android.graphics.Bitmap

/**
 * Decode state of a single frame: still decoding, decoded into a bitmap, or unreadable.
 */
internal sealed interface Frame {
    /**
     * Ready is the only state that carries data; the other two are singletons.
     */
    data object Decoding : Frame
    data class Ready(val bitmap: Bitmap) : Frame
    data object Unreadable : Frame
}
