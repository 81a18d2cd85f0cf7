package app.reality.capture.outbox

import java.io.File

/** One capture stored in the outbox. */
data class OutboxItem(
    val dir: File,
    val video: File,
    val identity: String,
    val attestationJson: String?,
    val calibMeta: String?,
    /** Whether the capture was made offline. */
    val offline: Boolean = false,
    /** The certificate nonce held at capture time, if any. */
    val nonce: String? = null,
    /** `"video"` or `"image"`; read items without it fall back to the filename extension. */
    val mediaType: String = "video",
    /** Wall-clock capture time. When the metadata lacks it, it is read from the attestation's `captured_at`. */
    val capturedAt: String? = null,
    /** Outbox lifecycle state. Items without a stored state read as pending. */
    val state: String = STATE_PENDING,
    val attempts: Int = 0,
    val lastError: String? = null,
    val createdAtMs: Long = 0L,
    val retryNotBeforeMs: Long = 0L,
    val failureKind: String? = null,
) {
    /**
     * This is the value Outbox.get accepts.
     */
    val id: String get() = dir.name
    val thumb: File get() = File(dir, "thumb.jpg")
    val failed: Boolean get() = state == STATE_FAILED
    /**
     * Only failures of kind "gave_up" count here. A "refused" failure is failed but not gaveUp.
     */
    val gaveUp: Boolean get() = failed && failureKind == FAILURE_GAVE_UP

    /**
     * These strings are stored verbatim in meta.json. Renaming one changes how items already on
     * disk are read.
     */
    companion object {
        const val STATE_PENDING = "pending"
        const val STATE_FAILED = "failed"
        const val FAILURE_GAVE_UP = "gave_up"
        const val FAILURE_REFUSED = "refused"
    }
}
