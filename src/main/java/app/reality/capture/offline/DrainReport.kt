package app.reality.capture.offline

import app.reality.capture.net.ArchiveResult

/**
 * Result of one drain pass over the queue. [shouldRetry] tells whether work
 * was left behind for a later attempt.
 */
data class DrainReport(
    /** Server results for what was archived this pass. */
    val archived: List<ArchiveResult> = emptyList(),
    /** Items withdrawn from the queue. */
    val withdrawn: Int = 0,
    /** Items that failed for good. */
    val failed: Int = 0,
    /** Transient failures left queued. */
    val transientLeft: Int = 0,
    /** The drain stopped because the network was down. */
    val networkDown: Boolean = false,
    /** Reason of a transient failure, if any. */
    val lastTransientReason: String? = null,
    /** Retry delay advised by the server (ms), or null. */
    val retryAfterMs: Long? = null,
) {
    /** True if the drain pass left transient failures queued. */
    val shouldRetry: Boolean get() = transientLeft > 0
}
