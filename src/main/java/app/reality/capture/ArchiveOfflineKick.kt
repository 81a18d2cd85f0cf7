package app.reality.capture

import app.reality.capture.offline.OutboxWorker

import kotlinx.coroutines.CoroutineScope

/** Kicks the worker to drain the outbox. */
fun ArchiveOfflineKick(model: CaptureViewModel): suspend CoroutineScope.() -> Unit =
    { OutboxWorker.kick(model.getApplication()) }
