package app.reality.capture

import android.Manifest

/**
 * Camera and microphone are asked for together as one set.
 */
private val CAPTURE_PERMISSIONS = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
)
