package app.reality.capture

import kotlinx.coroutines.CoroutineScope

/** Returns to the gallery when launched. */
internal class BackToGalleryTask21(private val vm: CaptureViewModel) : suspend (CoroutineScope) -> Unit {
    /**
     * Returns to the gallery from whichever coroutine launches this task.
     */
    override suspend fun invoke(scope: CoroutineScope) = vm.backToGallery()
}
