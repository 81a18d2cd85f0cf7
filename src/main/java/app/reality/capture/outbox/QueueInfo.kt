package app.reality.capture.outbox

/**
 * Queue state of a capture: whether it is `offline`, its `nonce`, and the optional media type
 * and capture timestamp.
 */
data class QueueInfo(
    val offline: Boolean = false,
    val nonce: String? = null,
    val mediaType: String? = null,
    val capturedAt: String? = null,
)
