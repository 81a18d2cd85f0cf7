package app.reality.capture

import android.util.Log
import app.reality.capture.net.ArchiveClient
import app.reality.capture.net.HttpStatusException
import app.reality.capture.offline.OfflinePolicy
import app.reality.capture.offline.OutboxWorker
import app.reality.capture.outbox.QueueInfo
import java.io.File

/**
 * Saves a capture that failed to upload into the outbox so it can be retried.
 * A refused capture is marked failed with the server's reason; anything else
 * kicks the outbox worker. Returns false when the file is gone or could not
 * be queued.
 */
internal suspend fun CaptureViewModel.queueToOutboxQueued(
    file: File,
    nonce: String?,
    mediaType: String,
    capturedAt: String,
    refusal: Int?,
    cause: Exception,
): Boolean = runCatching {
    // A missing file returns false without touching the outbox.
    if (!file.exists()) return@runCatching false
    // The thumbnail is made before the save, while the source file still exists.
    val id = outbox.save(file, effectiveIdentity(), lastAttestationJson, null, QueueInfo(false, nonce, mediaType, capturedAt), Thumbnails.jpegFor(file, mediaType)).name
    // The file is deleted only after save returns. If save throws, the file stays and the result
    // is false.
    file.delete()
    if (refusal != null) {
        // A refusal is recorded with the server's own message and is not retried.
        outbox.get(id)?.let { outbox.markFailed(it, OfflinePolicy.permanentReason(refusal, ArchiveClient.serverMessage((cause as HttpStatusException).body))) }
    } else {
        // Retryable: let the worker try again in the background.
        OutboxWorker.kick(getApplication())
    }
    true
}.getOrElse { e ->
    Log.w("Capture", "could not queue the failed capture for retry", e)
    // Any exception in the block, including from save or markFailed, ends here as false.
    false
}
