/*
 * Tests the signing pieces. CanonicalJson must give one exact text per value so signatures can be
 * checked byte for byte. AttestationSigner and AttestationBuilder must produce an attestation
 * whose signature verifies with a plain JDK P-256 key. The helpers turn parsed org.json back into
 * Kotlin values, decode hex and rebuild the public key from its point, so verification does not
 * rely on the code under test.
 */
package app.reality.capture.crypto

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(AndroidJUnit4::class)
class CryptoTest {

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    // ----- CanonicalJson -----

    @Test fun canonicalJsonSortsKeysNestsAndHasNoWhitespace() {
        // Keys sort by code point, so "B" comes before "a" and "b"; nested maps are sorted too,
        // while lists keep their order.
        val value = linkedMapOf(
            "b" to linkedMapOf("z" to 1L, "a" to "x"),
            "B" to false,
            "a" to listOf(1, true, null, listOf<Any>()),
        )
        assertEquals("""{"B":false,"a":[1,true,null,[]],"b":{"a":"x","z":1}}""", CanonicalJson.encode(value))
    }

    @Test fun canonicalJsonEscapesStrings() {
        assertEquals(
            "\"q\\\"b\\\\n\\n\\t\\u001f\\u007f\\u00e9\\u20ac\"",
            CanonicalJson.encode("q\"b\\n\n\t\u001F\u007Fé€"),
        )
    }

    @Test fun canonicalJsonRefusesFloatsEvenNested() {
        assertThrows(IllegalArgumentException::class.java) { CanonicalJson.encode(1.5) }
        assertThrows(IllegalArgumentException::class.java) { CanonicalJson.encode(1.5f) }
        assertThrows(IllegalArgumentException::class.java) {
            CanonicalJson.encode(mapOf("a" to listOf(1, mapOf("b" to 0.0))))
        }
    }

    /**
     * Keys must be strings, and "é" shows that a non-ASCII key is refused rather than escaped.
     */
    @Test fun canonicalJsonRefusesNonStringOrNonPrintableKeys() {
        assertThrows(IllegalArgumentException::class.java) { CanonicalJson.encode(mapOf(1 to "a")) }
        assertThrows(IllegalArgumentException::class.java) { CanonicalJson.encode(mapOf("é" to "a")) }
    }

    // ----- AttestationBuilder + AttestationSigner -----

    @Test fun attestationSignatureVerifiesOverCanonicalFieldsAndKeyIsDeleted() {
        val nonce = "0aff".repeat(16)
        val key = AttestationSigner.generate(nonce)
        val json = try {
            AttestationBuilder.build(
                "session-1", nonce, "ab".repeat(32), "Pixel \"9\"", key, "2024-05-01T10:00:00Z",
                signFn = { AttestationSigner.sign(key.alias, it) },
            )
        } finally {
            AttestationSigner.delete(key.alias)
        }
        assertFalse(AttestationSigner.hasKey(key.alias))

        @Suppress("UNCHECKED_CAST")
        val map = (toKotlin(JSONObject(json)) as Map<String, Any?>).toMutableMap()
        // Re-encoding the parsed JSON gives the same text, so the builder's output is already
        // canonical.
        assertEquals(json, CanonicalJson.encode(map))
        val sigHex = map.remove("signature") as String
        assertEquals(2, map["version"])
        assertEquals(nonce, map["nonce"])
        assertEquals(key.publicKeyHex, map["signing_pubkey"])
        val pub = p256(map["signing_pubkey"] as String)

        // The signature covers the canonical encoding of every field but signature, so changing
        // the nonce alone makes it fail.
        assertTrue(verify(pub, CanonicalJson.encode(map), sigHex))
        map["nonce"] = "00".repeat(32)
        assertFalse(verify(pub, CanonicalJson.encode(map), sigHex))
    }

    @Test fun generateFallsBackToTeeWithoutStrongBox() {
        val key = AttestationSigner.generate("0102")
        try {
            assertEquals("tee", key.securityLevel)
            assertTrue(AttestationSigner.hasKey(key.alias))
            assertTrue(key.certChainBase64.isNotEmpty())
            // 130 hex digits are 65 bytes: an uncompressed P-256 point, a 0x04 byte followed by
            // 32-byte x and y.
            assertEquals(130, key.publicKeyHex.length)
        } finally {
            AttestationSigner.delete(key.alias)
        }
    }

    // ----- helpers -----

    private fun toKotlin(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { toKotlin(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { toKotlin(v.get(it)) }
        // org.json marks JSON null with JSONObject.NULL; mapping it to null lets CanonicalJson
        // write null again.
        JSONObject.NULL -> null
        else -> v
    }

    /**
     * Each byte comes from two hex digits; toByte wraps values above 127 to negative, as Java
     * stores bytes.
     */
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private fun p256(pointHex: String): PublicKey {
        val b = unhex(pointHex)
        assertEquals(65, b.size)
        assertEquals(4.toByte(), b[0])
        // The curve parameters come from the JDK's named secp256r1 curve.
        val params = AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        // x and y are bytes 1–32 and 33–64, read as unsigned because BigInteger is given sign 1.
        val w = ECPoint(BigInteger(1, b.copyOfRange(1, 33)), BigInteger(1, b.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params))
    }

    private fun verify(key: PublicKey, text: String, sigHex: String): Boolean =
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key); update(text.toByteArray(Charsets.UTF_8)); verify(unhex(sigHex))
        }
}
