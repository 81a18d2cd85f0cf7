/*
 * Turns CaptureViewModel.reset into a no-argument callback that runs it each time it is invoked.
 */
package app.reality.capture

internal class CaptureResetAction(
    private val viewModel: CaptureViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.reset()
}
