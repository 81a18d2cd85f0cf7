package app.reality.capture.net

/** How one archive upload ended, for the outbox: stored, withdrawn, refused for good, or worth retrying. */
sealed interface UploadOutcome {
    data class Archived(val result: ArchiveResult) : UploadOutcome

    /** The archive no longer takes this capture (HTTP 410). */
    data object Withdrawn : UploadOutcome

    /** Refused for good; [code] 0 means the phone refused it before sending. */
    data class Permanent(val code: Int, val message: String) : UploadOutcome

    /** Try again later; [network] marks a failure to reach the archive at all. */
    data class Transient(
        val reason: String,
        val code: Int? = null,
        val retryAfterS: Long? = null,
        val network: Boolean = false,
        val clockSkewLikely: Boolean = false,
    ) : UploadOutcome
}
