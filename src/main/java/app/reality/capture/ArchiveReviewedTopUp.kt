package app.reality.capture

import kotlinx.coroutines.CoroutineScope

/** Tops up the pool. */
fun ArchiveReviewedTopUp(model: CaptureViewModel): suspend CoroutineScope.() -> Unit =
    { model.services.topUpPool(false) }
