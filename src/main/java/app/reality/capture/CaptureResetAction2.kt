/*
 * Acts as a callback object that forwards each invoke call to the held view model's reset.
 */
package app.reality.capture

internal class CaptureResetAction2(private val viewModel: CaptureViewModel) : () -> Unit {
    override fun invoke() = viewModel.reset()
}
