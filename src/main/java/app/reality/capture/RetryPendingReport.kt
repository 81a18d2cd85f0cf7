package app.reality.capture

import app.reality.capture.offline.DrainReport

/** Drains the outbox now; null if the drain failed. */
internal suspend fun CaptureViewModel.retryPendingReport(): DrainReport? =
    runCatching { services.uploader.drain() }.getOrNull()
