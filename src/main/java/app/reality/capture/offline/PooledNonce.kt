package app.reality.capture.offline

/**
 * One pre-fetched single-use nonce together with the server's timestamps and
 * the device-local time at which it was received, so its usable lifetime can
 * be measured against the device's own clock.
 */
data class PooledNonce(
    val nonce: String,
    /** Server-issued issuance time (seconds). */
    val issuedAt: Double,
    /** Server use-by deadline (seconds). */
    val useBy: Double,
    /** Server upload-by deadline (seconds). */
    val uploadBy: Double,
    /** Server clock at issuance (seconds). */
    val serverTime: Double,
    /** Device-local ms at receipt. */
    val fetchedLocalMs: Long,
) {
    /**
     * Device-local ms until which [nonce] is usable: the time the server left
     * until [useBy], added to [fetchedLocalMs].
     */
    val usableUntilLocalMs: Long
        get() = fetchedLocalMs + ((useBy - serverTime) * 1000.0).toLong()
}
