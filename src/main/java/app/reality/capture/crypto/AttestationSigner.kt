package app.reality.capture.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Generates signing keys in the Android Keystore and signs capture attestations
 * with them.
 *
 * Keys are EC P-256, generated with an attestation challenge where possible, and
 * their cert chain is shipped for the verifier. Preference: StrongBox -> TEE.
 *
 * Only the public key + cert chain (all public) are exposed; signing happens via
 * [sign] inside the Keystore.
 */
object AttestationSigner {

    /**
     * Generates a fresh per-capture key + attestation for [nonceHex] (the challenge
     * bytes as hex). Throws if no key or certificate chain can be produced.
     */
    fun generate(nonceHex: String): AttestedKey {
        // Two calls within the same millisecond would get the same alias.
        val alias = "capture-${System.currentTimeMillis()}"
        // Each hex pair becomes one byte, e.g. "0aff" gives [0x0a, 0xff]; non-hex input throws
        // NumberFormatException.
        val challenge = nonceHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Only a missing StrongBox falls back; a TEE failure, or any other StrongBox error,
        // propagates to the caller.
        val level = try {
            generateKey(alias, challenge, strongBox = true)
            "strongbox"
        } catch (e: StrongBoxUnavailableException) {
            // StrongBox absent on this device/emulator — fall back to TEE.
            generateKey(alias, challenge, strongBox = false)
            "tee"
        }
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val chain = ks.getCertificateChain(alias)
            ?: error("no certificate chain for $alias")
        // The leaf certificate holds the generated public key.
        val pub = chain[0].publicKey as ECPublicKey
        return AttestedKey(
            alias = alias,
            publicKeyHex = uncompressedPointHex(pub),
            certChainBase64 = chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) },
            securityLevel = level,
        )
    }

    /** True when a key with [alias] already exists in the Keystore. */
    fun hasKey(alias: String): Boolean {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        return ks.containsAlias(alias)
    }

    /**
     * Generates the key at [alias]. Tries StrongBox → TEE → plain
     * AndroidKeyStore (no attestation).
     *
     * On devices without StrongBox or TEE attestation the key is still
     * created (software-backed); signing works. [AttestedKey.securityLevel]
     * reflects what was achieved.
     */
    fun generatePersistent(alias: String, nonceHex: String): AttestedKey {
        val challenge = nonceHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // StrongBoxUnavailableException is caught first, so only it gets a TEE attempt. Any other
        // error from the StrongBox attempt goes straight to a software key, and errors from that
        // last attempt propagate.
        val level = try {
            generateKey(alias, challenge, strongBox = true)
            "strongbox"
        } catch (e: StrongBoxUnavailableException) {
            try {
                generateKey(alias, challenge, strongBox = false)
                "tee"
            } catch (e2: Exception) {
                // Emulator / devices without TEE attestation: fall back to plain key.
                generateKeyNoAttestation(alias)
                "software"
            }
        } catch (e: Exception) {
            generateKeyNoAttestation(alias)
            "software"
        }
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val chain = ks.getCertificateChain(alias) ?: emptyArray()
        // Read from the certificate rather than chain[0] because the chain may be empty here.
        val pub = ks.getCertificate(alias).publicKey as ECPublicKey
        // Only ship the cert chain for attested keys (software path returns empty).
        val chainB64 = if (level == "software") emptyList()
                       else chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
        return AttestedKey(
            alias = alias,
            publicKeyHex = uncompressedPointHex(pub),
            certChainBase64 = chainB64,
            securityLevel = level,
        )
    }

    /** Attestation-backed key generation (StrongBox or TEE). */
    private fun generateKey(alias: String, nonce: ByteArray, strongBox: Boolean) {
        val builder = KeyGenParameterSpec.Builder(alias, PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(nonce)   // <-- makes the key attestable
        // Without StrongBox hardware, generateKeyPair then throws StrongBoxUnavailableException,
        // which the callers catch.
        if (strongBox) builder.setIsStrongBoxBacked(true)
        val spec = builder.build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
            initialize(spec)
            generateKeyPair()
        }
    }

    /** Plain AndroidKeyStore key — no attestation challenge (software-backed). */
    private fun generateKeyNoAttestation(alias: String) {
        val spec = KeyGenParameterSpec.Builder(alias, PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
            initialize(spec)
            generateKeyPair()
        }
    }

    /**
     * Signs [message] with the private key at [alias]. Uses ECDSA/SHA-256 via the
     * platform Signature API with the KeyStore's PrivateKey — the digest is computed
     * internally. Returns ASN.1 DER.
     */
    fun sign(alias: String, message: ByteArray): ByteArray {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // Throws if no private key exists at alias.
        val entry = ks.getEntry(alias, null) as KeyStore.PrivateKeyEntry
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(entry.privateKey)
        sig.update(message)
        // DER length varies with the integer sizes, so callers must not assume a fixed signature
        // size.
        return sig.sign()  // ASN.1 DER
    }

    /** Deletes the key at [alias]. */
    fun delete(alias: String) {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        ks.deleteEntry(alias)
    }

    // Private helpers ---------------------------------------------------------

    /** Fixed-width 32-byte big-endian coordinate (zero-pads BigInteger's sign byte). */
    private fun coordBytes(b: BigInteger): ByteArray {
        var a = b.toByteArray()
        // BigInteger.toByteArray is minimal two's complement. A coordinate with the top bit set
        // gains a leading zero (33 bytes), and one with leading zero bytes comes out shorter, e.g.
        // a 31-byte value gets one zero byte padded in front.
        if (a.size == 33 && a[0].toInt() == 0) a = a.copyOfRange(1, 33)  // strip sign byte
        require(a.size <= 32) { "coordinate too long" }
        return ByteArray(32 - a.size) + a                                 // left-pad to 32
    }

    private fun uncompressedPointHex(pub: ECPublicKey): String {
        val x = coordBytes(pub.w.affineX)
        val y = coordBytes(pub.w.affineY)
        // "04" marks an uncompressed SEC1 point: 1 + 32 + 32 = 65 bytes, 130 hex chars.
        return "04" + (x + y).joinToString("") { "%02x".format(it) }
    }

    private const val KEYSTORE = "AndroidKeyStore"
    private const val PURPOSE_SIGN = KeyProperties.PURPOSE_SIGN

    /** Alias of the persistent device identity key. */
    const val DEVICE_KEY_ALIAS = "rialiti-device-key"
}
