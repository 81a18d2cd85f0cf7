/*
 * Takes an id string and hands it unchanged to CaptureViewModel.openQueued.
 */
package app.reality.capture

internal class OpenQueuedAction(
    private val viewModel: CaptureViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.openQueued(id)
}
