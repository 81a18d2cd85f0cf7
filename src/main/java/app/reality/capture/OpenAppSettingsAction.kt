package app.reality.capture

/**
 * Holds the MainActivity and calls its openAppSettings method every time the callback runs.
 */
internal class OpenAppSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openAppSettings()
}
