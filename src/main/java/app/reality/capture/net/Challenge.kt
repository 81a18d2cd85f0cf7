/*
 * Bundles a session id and a nonce with an integer expiresIn value.
 */
package app.reality.capture.net

data class Challenge(val sessionId: String, val nonce: String, val expiresIn: Int)
