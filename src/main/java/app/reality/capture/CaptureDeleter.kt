package app.reality.capture

import android.util.Log

import kotlinx.coroutines.CoroutineScope

/** Deletes the capture from the device store. */
fun CaptureDeleter(model: CaptureViewModel, entryId: String): suspend CoroutineScope.() -> Result<Unit> =
    { runCatching { model.captureStore.delete(entryId) }.onFailure {
        // The failure is logged and returned as a failed Result, never thrown.
        Log.w("Capture", "could not delete capture", it)
    } }
