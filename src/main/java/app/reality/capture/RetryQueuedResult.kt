/*
 * Retries one queued capture through the shared uploader; any exception counts as BUSY, and only a
 * DELETED result kicks the background worker.
 */
package app.reality.capture

import app.reality.capture.offline.OutboxUploader
import app.reality.capture.offline.OutboxWorker

internal suspend fun CaptureViewModel.retryQueuedResult(itemId: String): OutboxUploader.DeleteResult {
    val result = runCatching {
        services.uploader.retryQueued(itemId)
    }.getOrElse { OutboxUploader.DeleteResult.BUSY }
    if (result == OutboxUploader.DeleteResult.DELETED) OutboxWorker.kick(getApplication())
    return result
}
