package app.reality.capture.crypto

/** A generated signing key, ready to sign and ship in the attestation. */
class AttestedKey(
    val alias: String,
    /** uncompressed EC point "04||X||Y" (65 bytes) as 130 hex chars */
    val publicKeyHex: String,
    /** leaf-first, each element base64-DER; empty for software-backed keys */
    val certChainBase64: List<String>,
    /** "strongbox" | "tee" | "software" */
    val securityLevel: String,
)
