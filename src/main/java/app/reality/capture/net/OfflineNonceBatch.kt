package app.reality.capture.net

/** A batch of server-issued nonces for capturing while offline, with the server's time. */
data class OfflineNonceBatch(val nonces: List<ServerNonce>, val maxOutstanding: Int,
                             val useWindowS: Long, val uploadWindowS: Long, val serverTime: Double)
