/*
 * Forwards each no-argument invocation to openGallery on the held CaptureViewModel.
 */
package app.reality.capture

internal class OpenGalleryAction(
    private val viewModel: CaptureViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openGallery()
}
