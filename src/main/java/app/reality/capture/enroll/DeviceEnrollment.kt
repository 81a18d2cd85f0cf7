package app.reality.capture.enroll

import app.reality.capture.crypto.AttestationSigner
import app.reality.capture.net.ArchiveClient
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Device enrollment. The enrolled identity is kept as JSON in [stateFile]; the
 * signing key itself is held by [keys].
 */
class DeviceEnrollment(
    private val stateFile: File,
    private val client: ArchiveClient,
    private val keys: DeviceKeyProvider = SignerKeyProvider,
) {
    fun current(): EnrolledDevice? {
        if (!stateFile.exists()) return null
        return try {
            val o = JSONObject(stateFile.readText())
            // A missing field also throws JSONException, so the device then counts as not
            // enrolled.
            EnrolledDevice(o.getString("device_id"), o.getString("security_level"))
        } catch (_: JSONException) {
            null // corrupt state → re-enroll rather than crash
        }
    }

    /**
     * Generate an attested key for the server's challenge, enroll it, and store the
     * returned identity in [stateFile].
     */
    fun enroll(): EnrolledDevice {
        val challenge = client.fetchEnrollChallenge()
        // The key is bound to the same nonce that is sent to enroll, so both calls must use one
        // challenge.
        val key = keys.generate(AttestationSigner.DEVICE_KEY_ALIAS, challenge.nonce)
        val deviceId = client.enroll(key.publicKeyHex, key.certChainBase64, challenge.nonce)
        val device = EnrolledDevice(deviceId, key.securityLevel)
        val json = JSONObject()
            .put("device_id", device.deviceId)
            .put("security_level", device.securityLevel)
            .toString()
        // State is written only after the server returns an id. If an earlier step throws, the
        // file is left unchanged.
        stateFile.writeText(json)
        return device
    }

    fun currentOrEnroll(): EnrolledDevice {
        val existing = current()
        // A stored identity whose key is gone cannot sign → enroll again.
        if (existing != null && keys.hasKey(AttestationSigner.DEVICE_KEY_ALIAS)) return existing
        // This generates a new key under the same alias and overwrites stateFile.
        return enroll()
    }
}
