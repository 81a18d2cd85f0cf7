package app.reality.capture

/**
 * Acts as a one-argument callback that passes the given id string unchanged to
 * CaptureViewModel.openDetail.
 */
internal class OpenDetailAction(
    private val viewModel: CaptureViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.openDetail(id)
}
