/*
 * Asks the background outbox worker to run, using the application context.
 */
package app.reality.capture

import app.reality.capture.offline.OutboxWorker

internal suspend fun CaptureViewModel.retryPendingKick() = OutboxWorker.kick(getApplication())
