package app.reality.capture.offline

import app.reality.capture.net.HttpStatusException
import java.io.IOException

/**
 * Offline mode: the messages and decisions about captures that could not be
 * archived right away. Everything here is pure.
 */
object OfflinePolicy {

    /**
     * Attempts after which an item failing for a reason other than the network
     * is parked as a gave-up failure instead of being retried again.
     */
    const val MAX_ATTEMPTS = 20

    /**
     * Shown when a capture is in the queue and will be archived later.
     * We never say the capture is lost, and we never pretend the archive happened.
     */
    const val QUEUED_MESSAGE = "Saved. It will be archived when you're back online."

    /**
     * What the user reads when offline and there is nothing banked:
     * the reason and the next step.
     */
    const val EMPTY_POOL_MESSAGE =
        "You're offline, and this phone has no offline captures ready. " +
        "Connect to the internet once and RIALITI will prepare some. " +
        "After that you can capture offline for up to 3 days."

    /** Said when a stuck item is parked rather than retried forever. */
    const val GAVE_UP_MESSAGE = "Couldn't archive after many tries"

    /** The sentence for an item still waiting, or one that has failed. */
    fun queuedLabel(failed: Boolean, lastError: String?): String {
        // A blank error is treated like null, so the label never ends in a dangling ": " or ".
        // Last try: ".
        val detail = lastError?.takeIf { it.isNotBlank() }
        // For example, (true, "timeout") gives "Couldn't archive: timeout", and (false, null)
        // gives "Waiting to archive".
        return if (failed) "Couldn't archive" + (detail?.let { ": $it" } ?: "")
        else "Waiting to archive" + (detail?.let { ". Last try: $it" } ?: "")
    }

    /**
     * Classify a failure. `true` means "this was the network, not the capture":
     *
     * - connection, TLS and timeout failures are IOExceptions,
     * - a 5xx from the backend is the server's side,
     *
     * while any other HTTP status counts as the capture being rejected.
     */
    fun isOfflineFailure(e: Throwable): Boolean =
        if (e is HttpStatusException) e.code >= 500 else e is IOException

    /** Plain-English reason for a permanent rejection, for the "couldn't archive" row. */
    fun permanentReason(code: Int, serverMessage: String): String = when (code) {
        // For 413 the server's message is ignored.
        413 -> "the file is too large for the archive"
        // Code 0 passes the server message through as is, even when blank. Other codes fall back
        // to a generic sentence only when it is blank, e.g. 404 gives "the archive refused it
        // (error 404)".
        0 -> serverMessage
        else -> serverMessage.ifBlank { "the archive refused it (error $code)" }
    }

    /** Shown instead of the raw failure when the phone's clock is wrong. */
    const val CLOCK_HINT =
        "Your phone's clock looks wrong. Set it to automatic time and RIALITI will try again."
}
