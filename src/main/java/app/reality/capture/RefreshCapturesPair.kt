/*
 * Reads the stored captures and the outbox together for refreshCaptures; a failing capture store
 * gives an empty list instead of an exception.
 */
package app.reality.capture

import android.util.Log
import app.reality.capture.outbox.OutboxItem
import app.reality.capture.store.CaptureRecord

internal suspend fun CaptureViewModel.refreshCapturesPair(): Pair<List<CaptureRecord>, List<OutboxItem>> {
    val captures = runCatching { captureStore.list() }.getOrElse {
        Log.w("Capture", "could not read stored captures", it)
        emptyList()
    }
    return captures to readQueue()
}
