package app.reality.capture

/**
 * Holds the MainActivity and calls its openCheckPage method whenever the callback is invoked.
 */
internal class OpenCheckPageAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openCheckPage()
}
