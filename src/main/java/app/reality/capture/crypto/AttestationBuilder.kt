package app.reality.capture.crypto

/**
 * Builds + signs a version-2 capture attestation. The envelope is canonicalized
 * ([CanonicalJson]) before signing, and carries the key's `cert_chain`.
 *
 * [signFn] receives the canonical pre-signature bytes and returns the signature,
 * which is appended hex-encoded as `signature`.
 */
object AttestationBuilder {
    fun build(
        sessionId: String,
        nonceHex: String,
        videoSha256: String,
        model: String,
        key: AttestedKey,
        capturedAt: String,
        signFn: (ByteArray) -> ByteArray,
    ): String {
        val unsigned = linkedMapOf<String, Any?>(
            "version" to 2,
            "platform" to "android",
            "session_id" to sessionId,
            "nonce" to nonceHex,
            "tier" to 1,
            "captured_at" to capturedAt,
            "device" to linkedMapOf(
                "platform" to "android",
                "model" to model,
                "security_level" to key.securityLevel,
            ),
            "video_sha256" to videoSha256,
            "signing_pubkey" to key.publicKeyHex,
            "cert_chain" to key.certChainBase64,
        )

        // The signature covers the canonical encoding of every field except signature; a verifier
        // must remove that field and re-encode to check it.
        val preSig = CanonicalJson.encode(unsigned).toByteArray(Charsets.UTF_8)
        val der = signFn(preSig)
        // Bytes print unsigned, e.g. -1 as "ff", so the hex is always twice the DER length.
        val signed = unsigned + ("signature" to der.joinToString("") { "%02x".format(it) })

        return CanonicalJson.encode(signed)
    }
}
