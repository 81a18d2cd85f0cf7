package app.reality.capture

import kotlinx.coroutines.CoroutineScope

/** Returns to the gallery when launched. */
internal class BackToGalleryTask13(private val vm: CaptureViewModel) : suspend (CoroutineScope) -> Unit {
    /**
     * Delegates to vm.backToGallery within the coroutine that launches this task.
     */
    override suspend fun invoke(scope: CoroutineScope) = vm.backToGallery()
}
