package app.reality.capture.enroll

import app.reality.capture.crypto.AttestedKey

/**
 * Seam between enrollment and the concrete signing backend; [SignerKeyProvider]
 * is the default implementation.
 */
interface DeviceKeyProvider {
    /** True if a key exists under [alias]. */
    fun hasKey(alias: String): Boolean

    /** Generate an attested key under [alias] for the challenge [nonceHex]. */
    fun generate(alias: String, nonceHex: String): AttestedKey
}
