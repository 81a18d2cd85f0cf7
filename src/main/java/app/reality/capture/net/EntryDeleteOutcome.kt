package app.reality.capture.net

/** Outcome of a device-signed entry deletion. */
enum class EntryDeleteOutcome {
    DELETED,
    /**
     * Kept apart from DELETED so callers can tell a repeat deletion.
     */
    ALREADY_GONE,
    NOT_OWNER,
}
