package app.reality.capture

import android.util.Log

import app.reality.capture.offline.OutboxUploader

import kotlinx.coroutines.CoroutineScope

/** Discards a queued entry from the outbox. */
fun QueuedDeleter(
    model: CaptureViewModel,
    id: String,
): suspend CoroutineScope.() -> OutboxUploader.DeleteResult = {
    try {
        // Every failure here, errors included, is caught, so callers always get a DeleteResult
        // instead of an exception.
        model.services.uploader.deleteQueued(id)
    } catch (failure: Throwable) {
        // A discard that fails degrades to BUSY rather than crashing the delete flow.
        Log.w("Capture", "could not delete queued capture", failure)
        OutboxUploader.DeleteResult.BUSY
    }
}
