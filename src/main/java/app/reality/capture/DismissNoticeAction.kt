/*
 * Packs CaptureViewModel.dismissNotice into a no-argument callback that calls it once per
 * invocation.
 */
package app.reality.capture

internal class DismissNoticeAction(
    private val viewModel: CaptureViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissNotice()
}
