/*
 * Does the same forwarding to backToCamera as BackToCameraAction, with the constructor written on
 * one line.
 */
package app.reality.capture

internal class BackToCameraAction2(private val viewModel: CaptureViewModel) : () -> Unit {
    override fun invoke() = viewModel.backToCamera()
}
