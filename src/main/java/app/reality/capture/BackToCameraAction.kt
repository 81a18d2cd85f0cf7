/*
 * Wraps a CaptureViewModel as a no-argument callback that calls backToCamera on every invocation.
 */
package app.reality.capture

internal class BackToCameraAction(
    private val viewModel: CaptureViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.backToCamera()
}
