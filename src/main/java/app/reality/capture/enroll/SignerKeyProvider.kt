/*
 * Adapts the DeviceKeyProvider interface to AttestationSigner by forwarding key lookups and key
 * generation without changing their arguments.
 */
package app.reality.capture.enroll

import app.reality.capture.crypto.AttestationSigner
import app.reality.capture.crypto.AttestedKey

/** Backs device keys with [AttestationSigner]. */
object SignerKeyProvider : DeviceKeyProvider {
    /**
     * DeviceEnrollment relies on this check to reuse a stored identity; when it returns false, the
     * device enrolls again.
     */
    override fun hasKey(alias: String): Boolean = AttestationSigner.hasKey(alias)

    override fun generate(alias: String, nonceHex: String): AttestedKey =
        AttestationSigner.generatePersistent(alias, nonceHex)
}
