/*
 * Holds a nonce string with three Double times: issuedAt, useBy and uploadBy.
 */
package app.reality.capture.net

data class ServerNonce(val nonce: String, val issuedAt: Double, val useBy: Double, val uploadBy: Double)
