/*
 * Entry id and tier, plus an optional reason, duplicate and offline flags that default to false,
 * and nullable capture-time bounds.
 */
package app.reality.capture.net

data class ArchiveResult(
    val entryId: String,
    val tier: Int,
    val tierReason: String?,
    val duplicate: Boolean = false,
    val offline: Boolean = false,
    val captureNotBefore: Double? = null,
    val captureNotAfter: Double? = null)
