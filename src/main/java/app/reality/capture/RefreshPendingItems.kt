/*
 * Returns the outbox through readQueue, so a read failure yields an empty list.
 */
package app.reality.capture

import app.reality.capture.outbox.OutboxItem

internal suspend fun CaptureViewModel.refreshPendingItems(): List<OutboxItem> {
    return readQueue()
}
