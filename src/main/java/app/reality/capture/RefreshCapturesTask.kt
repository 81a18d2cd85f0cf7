package app.reality.capture

import kotlinx.coroutines.CoroutineScope

/** Refreshes the capture list when launched. */
internal class RefreshCapturesTask(private val vm: CaptureViewModel) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs the refresh within whichever coroutine launches this task.
     */
    override suspend fun invoke(scope: CoroutineScope) = vm.refreshCaptures()
}
