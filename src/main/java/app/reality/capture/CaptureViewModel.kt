package app.reality.capture

private const val TAG = "Capture"
/**
 * Debounce for identity saves, in milliseconds (0.4 s).
 */
private const val IDENTITY_SAVE_DEBOUNCE_MS = 400L
