// Stand-in for the archive server, used by the tests and the start. It is NOT the real server:
// it serves, on 127.0.0.1, the calls net/ArchiveClient.kt makes, with real nonces, signature
// checks and in-memory storage, so the app can be exercised without the real archive.
package stubs.archive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * A small working archive server. It issues and remembers nonces, enrolls device keys, checks
 * device signatures and capture attestations, and keeps uploads in memory. Each instance has its
 * own state, so several can run in one JVM.
 */
class ArchiveStubServer(private val port: Int = 0) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val random = SecureRandom()

    // All state below is guarded by `lock`. Times are unix seconds.
    private val lock = Any()
    /** Unspent online challenge nonces → issue time. */
    private val challenges = HashMap<String, Double>()
    /** Unspent enrollment nonces → issue time. */
    private val enrollNonces = HashMap<String, Double>()
    /** Unspent offline nonces, in issue order. */
    private val offlineNonces = LinkedHashMap<String, OfflineNonce>()
    /** Every spent nonce, of any kind. */
    private val usedNonces = HashSet<String>()
    /** Enrolled device id → its signing key. */
    private val devices = HashMap<String, PublicKey>()
    private val entries = HashMap<String, Entry>()
    /** video_sha256 of every upload so far, for the "duplicate" flag. */
    private val seenHashes = HashSet<String>()
    private val calib = ArrayList<CalibRow>()

    private class OfflineNonce(
        val nonce: String, val device: String,
        val issuedAt: Double, val useBy: Double, val uploadBy: Double)

    /** A stored upload; [owner] is the device that signed it, null for bearer/no auth. */
    private class Entry(
        val owner: String?, val media: ByteArray, val mediaType: String,
        val identity: String?, val attestation: String?)

    private class CalibRow(
        val entryId: String, val owner: String?, val sessionLabel: String,
        val deviceModel: String?, val thumbnail: String?, val transport: String?)

    private class Part(val data: ByteArray, val contentType: String?) {
        fun text() = String(data, Charsets.UTF_8)
    }

    /** A refusal, answered as {"detail": [detail]} with status [code]. */
    private class Refused(val code: Int, val detail: String) : Exception(detail)

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    /** Binds 127.0.0.1:[port] and starts serving. */
    fun start(): ArchiveStubServer {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val (code, json) = try {
                200 to route(ex, body)
            } catch (r: Refused) {
                r.code to JSONObject().put("detail", r.detail)
            } catch (e: Exception) {
                500 to JSONObject().put("detail", "stub error: $e")
            }
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, body: ByteArray): JSONObject {
        val method = ex.requestMethod
        // The raw, still percent-encoded path: the same string the client signs.
        val path = ex.requestURI.rawPath
        return when {
            method == "POST" && path == "/challenge" -> run { signedDevice(ex, body); challenge() }
            method == "POST" && path == "/challenge/offline" -> offlineBatch(requireDevice(ex, body))
            method == "POST" && path == "/enroll/challenge" -> enrollChallenge()
            method == "POST" && path == "/enroll" -> enroll(body)
            method == "POST" && path == "/archive" ->
                archive(ex.requestHeaders.getFirst("Content-Type"), body, signedDevice(ex, body))
            method == "DELETE" && path.startsWith("/entry/") ->
                deleteEntry(path.removePrefix("/entry/"), requireDevice(ex, body))
            method == "GET" && path == "/calib/captures" ->
                calibCaptures(queryParam(ex.requestURI.rawQuery, "session"))
            method == "DELETE" && path == "/calib/contributor/me" ->
                deleteMyCalib(requireDevice(ex, body))
            else -> throw Refused(404, "Not Found")
        }
    }

    /**
     * The device id of a validly signed request, or null when it carries no X-Device-Id. The
     * signature covers "METHOD|path|device_id|timestamp|sha256hex(body)".
     */
    private fun signedDevice(ex: HttpExchange, body: ByteArray): String? {
        val h = ex.requestHeaders
        val id = h.getFirst("X-Device-Id") ?: return null
        val ts = h.getFirst("X-Timestamp")
        val sig = h.getFirst("X-Device-Signature")
        if (ts == null || sig == null) throw Refused(401, "missing device signature headers")
        val key = synchronized(lock) { devices[id] } ?: throw Refused(401, "unknown device")
        val t = ts.toLongOrNull() ?: throw Refused(401, "bad timestamp")
        if (abs(System.currentTimeMillis() / 1000 - t) > MAX_SKEW_S) {
            throw Refused(401, "stale_timestamp")
        }
        val message = "${ex.requestMethod}|${ex.requestURI.rawPath}|$id|$ts|${sha256Hex(body)}"
        if (!verify(key, message.toByteArray(Charsets.UTF_8), sig)) {
            throw Refused(401, "bad device signature")
        }
        return id
    }

    /** Like [signedDevice], but the call must be device-signed. */
    private fun requireDevice(ex: HttpExchange, body: ByteArray): String =
        signedDevice(ex, body) ?: throw Refused(401, "device signature required")

    private fun challenge(): JSONObject = synchronized(lock) {
        val nonce = newNonce().also { challenges[it] = now() }
        JSONObject().put("session_id", UUID.randomUUID().toString().replace("-", ""))
            .put("nonce", nonce).put("expires_in", CHALLENGE_EXPIRES_S)
    }

    /** Tops the device's usable offline nonces up to [MAX_OUTSTANDING] and lists them all. */
    private fun offlineBatch(device: String): JSONObject = synchronized(lock) {
        val now = now()
        val mine = offlineNonces.values.filter { it.device == device && it.useBy > now }
            .toMutableList()
        while (mine.size < MAX_OUTSTANDING) {
            val n = OfflineNonce(newNonce(), device, now, now + USE_WINDOW_S, now + UPLOAD_WINDOW_S)
            offlineNonces[n.nonce] = n
            mine += n
        }
        val nonces = JSONArray()
        mine.forEach {
            nonces.put(JSONObject().put("nonce", it.nonce).put("issued_at", it.issuedAt)
                .put("use_by", it.useBy).put("upload_by", it.uploadBy))
        }
        JSONObject().put("nonces", nonces).put("server_time", now)
            .put("max_outstanding", MAX_OUTSTANDING)
            .put("use_window_s", USE_WINDOW_S.toLong())
            .put("upload_window_s", UPLOAD_WINDOW_S.toLong())
    }

    private fun enrollChallenge(): JSONObject = synchronized(lock) {
        val nonce = newNonce().also { enrollNonces[it] = now() }
        JSONObject().put("nonce", nonce).put("expires_in", CHALLENGE_EXPIRES_S)
    }

    /** Body {"pubkey": hex 04||X||Y, "cert_chain": [...] or null, "nonce": ...} → device_id. */
    private fun enroll(body: ByteArray): JSONObject {
        val j = refuseOnError(400, "body must be a JSON object") { JSONObject(body.decodeToString()) }
        val key = refuseOnError(400, "pubkey must be an uncompressed P-256 point in hex") {
            ecPublicKey(j.optString("pubkey"))
        }
        // cert_chain is accepted but not verified: the stub has no attestation roots.
        val nonce = j.optString("nonce")
        synchronized(lock) {
            val issued = enrollNonces.remove(nonce) ?: throw Refused(400, unusableNonce(nonce))
            usedNonces += nonce
            if (now() - issued > CHALLENGE_EXPIRES_S) throw Refused(400, "nonce expired")
            val id = UUID.randomUUID().toString()
            devices[id] = key
            return JSONObject().put("device_id", id)
        }
    }

    /** Multipart fields: video (file), identity, media_type?, attestation?, calib_meta?. */
    private fun archive(contentType: String?, body: ByteArray, owner: String?): JSONObject {
        val parts = parseMultipart(contentType, body)
        val video = parts["video"] ?: throw Refused(400, "missing video part")
        val sha = sha256Hex(video.data)
        val attestation = parts["attestation"]?.text()
        // Hash and signature are checked before the nonce is spent, so a bad attempt burns nothing.
        val nonce = attestation?.let { checkAttestation(it, sha) }
        val meta = parts["calib_meta"]?.let {
            refuseOnError(400, "calib_meta must be a JSON object") { JSONObject(it.text()) }
        }
        synchronized(lock) {
            val now = now()
            val online = nonce?.let { challenges[it] }
            val offline = nonce?.let { offlineNonces[it] }
            // Capture window: after the nonce was issued, before the upload (or the use_by).
            val window = when {
                nonce == null -> null
                online != null -> JSONObject().put("not_before", online).put("not_after", now)
                offline != null -> {
                    if (now > offline.uploadBy) throw Refused(422, "nonce expired")
                    JSONObject().put("not_before", offline.issuedAt)
                        .put("not_after", minOf(offline.useBy, now))
                }
                else -> throw Refused(422, unusableNonce(nonce))
            }
            if (nonce != null) {
                challenges.remove(nonce)
                offlineNonces.remove(nonce)
                usedNonces += nonce
            }
            val id = UUID.randomUUID().toString()
            val mediaType = parts["media_type"]?.text() ?: video.contentType ?: "video/mp4"
            entries[id] = Entry(owner, video.data, mediaType, parts["identity"]?.text(), attestation)
            val duplicate = !seenHashes.add(sha)
            if (meta != null) {
                calib += CalibRow(id, owner, meta.optString("session_label", ""),
                    meta.optStringOrNull("device_model"), meta.optStringOrNull("thumbnail"),
                    meta.optStringOrNull("transport"))
            }
            return JSONObject().put("entry_id", id)
                .put("tier", if (nonce != null) 1 else 0)
                .put("tier_reason", if (nonce != null) "attested" else "no attestation")
                .put("duplicate", duplicate)
                .put("offline", offline != null)
                .apply { if (window != null) put("capture_window", window) }
        }
    }

    /**
     * Checks an attestation against the uploaded bytes: video_sha256 must match, and signature
     * (hex DER) must verify with signing_pubkey over the canonical JSON without "signature".
     * Returns the nonce, still to be checked and spent by the caller.
     */
    private fun checkAttestation(text: String, videoSha: String): String {
        val att = refuseOnError(422, "attestation is not a JSON object") { JSONObject(text) }
        val (nonce, claimedSha, pubHex, sigHex) =
            listOf("nonce", "video_sha256", "signing_pubkey", "signature").map { att.optString(it) }
        if (listOf(nonce, claimedSha, pubHex, sigHex).any { it.isEmpty() }) {
            throw Refused(422, "attestation lacks nonce, video_sha256, signing_pubkey or signature")
        }
        if (!claimedSha.equals(videoSha, ignoreCase = true)) {
            throw Refused(422, "video_sha256 does not match the uploaded video")
        }
        val key = refuseOnError(422, "bad signing_pubkey") { ecPublicKey(pubHex) }
        att.remove("signature")
        val signed = refuseOnError(422, "attestation holds a float or an odd key") {
            canonicalJson(att).toByteArray(Charsets.UTF_8)
        }
        if (!verify(key, signed, sigHex)) {
            throw Refused(422, "bad attestation signature")
        }
        return nonce
    }

    /** Owner-only removal: 403 for another device, 404 for an unknown or deleted entry. */
    private fun deleteEntry(rawId: String, device: String): JSONObject {
        val id = refuseOnError(404, "entry not found") {
            URLDecoder.decode(rawId.replace("+", "%2B"), "UTF-8")
        }
        synchronized(lock) {
            val entry = entries[id] ?: throw Refused(404, "entry not found")
            if (entry.owner != device) throw Refused(403, "not the owner of this entry")
            entries.remove(id)
            calib.removeAll { it.entryId == id }
        }
        return JSONObject().put("entry_id", id).put("deleted", true)
    }

    /** Captures filed with calib_meta, only those whose session_label is [session] if given. */
    private fun calibCaptures(session: String?): JSONObject = synchronized(lock) {
        val rows = calib.filter { session.isNullOrBlank() || it.sessionLabel == session }
        val captures = JSONArray()
        rows.forEach {
            captures.put(JSONObject().put("entry_id", it.entryId)
                .put("session_label", it.sessionLabel)
                .put("device_model", it.deviceModel ?: JSONObject.NULL)
                .put("thumbnail", it.thumbnail ?: JSONObject.NULL))
        }
        val transports = JSONArray()
        rows.mapNotNull { it.transport }.distinct().forEach { transports.put(it) }
        JSONObject().put("captures", captures).put("transports", transports)
    }

    private fun deleteMyCalib(device: String): JSONObject = synchronized(lock) {
        val before = calib.size
        calib.removeAll { it.owner == device }
        JSONObject().put("deleted", before - calib.size)
    }

    private fun unusableNonce(nonce: String) =
        if (nonce in usedNonces) "nonce already used" else "unknown nonce"

    private fun now(): Double = System.currentTimeMillis() / 1000.0

    /** 32 random bytes as lowercase hex. */
    private fun newNonce(): String = hex(ByteArray(32).also { random.nextBytes(it) })

    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key)

    /** Runs [block]; any failure other than a [Refused] becomes a [Refused] with [code]. */
    private inline fun <T> refuseOnError(code: Int, detail: String, block: () -> T): T =
        try { block() } catch (e: Refused) { throw e } catch (e: Exception) { throw Refused(code, detail) }

    /** Parts of a multipart/form-data body by field name; the boundary comes from [contentType]. */
    private fun parseMultipart(contentType: String?, body: ByteArray): Map<String, Part> {
        val boundary = contentType
            ?.takeIf { it.trim().startsWith("multipart/form-data", ignoreCase = true) }
            ?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')?.trim('"')
            ?: throw Refused(400, "expected multipart/form-data with a boundary")
        val malformed = Refused(400, "malformed multipart body")
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val nextDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = HashMap<String, Part>()
        var pos = indexOf(body, delimiter, 0)
        if (pos < 0) throw malformed
        while (true) {
            pos += delimiter.size
            if (pos + 2 > body.size) throw malformed
            // "--" right after a delimiter closes the body.
            if (body[pos] == DASH && body[pos + 1] == DASH) break
            val headEnd = indexOf(body, HEADER_END, pos)
            if (headEnd < 0) throw malformed
            val headers = String(body, pos, headEnd - pos, Charsets.ISO_8859_1)
            val dataStart = headEnd + HEADER_END.size
            val dataEnd = indexOf(body, nextDelimiter, dataStart)
            if (dataEnd < 0) throw malformed
            val name = NAME.find(headers)?.groupValues?.get(1)
            val type = CONTENT_TYPE.find(headers)?.groupValues?.get(1)?.trim()
            if (name != null) parts[name] = Part(body.copyOfRange(dataStart, dataEnd), type)
            pos = dataEnd + 2
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun queryParam(rawQuery: String?, name: String): String? =
        rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { URLDecoder.decode(it[0], "UTF-8") == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    private companion object {
        const val CHALLENGE_EXPIRES_S = 300
        const val MAX_SKEW_S = 300L
        const val MAX_OUTSTANDING = 20
        // The app's defaults and copy: capture offline for up to 3 days, upload within 7.
        const val USE_WINDOW_S = 3 * 24 * 3600.0
        const val UPLOAD_WINDOW_S = 7 * 24 * 3600.0
        const val DASH = '-'.code.toByte()
        val HEADER_END = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val NAME = Regex("""(?i)[;\s]name="([^"]*)"""")
        val CONTENT_TYPE = Regex("""(?im)^content-type:(.*)$""")

        fun sha256Hex(data: ByteArray): String =
            hex(MessageDigest.getInstance("SHA-256").digest(data))

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        fun unhex(s: String): ByteArray {
            require(s.length % 2 == 0) { "odd hex length" }
            return ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        }

        /** A P-256 key in the app's encoding: the uncompressed point 04||X||Y as hex. */
        fun ecPublicKey(pointHex: String): PublicKey {
            val b = unhex(pointHex)
            require(b.size == 65 && b[0] == 4.toByte()) { "not an uncompressed P-256 point" }
            val params = AlgorithmParameters.getInstance("EC")
                .apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java)
            val w = ECPoint(BigInteger(1, b.copyOfRange(1, 33)), BigInteger(1, b.copyOfRange(33, 65)))
            return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params))
        }

        /** SHA256withECDSA over [message]; [sigHex] is the DER signature as hex. */
        fun verify(key: PublicKey, message: ByteArray, sigHex: String): Boolean = runCatching {
            Signature.getInstance("SHA256withECDSA")
                .run { initVerify(key); update(message); verify(unhex(sigHex)) }
        }.getOrDefault(false)

        /**
         * Canonical JSON: keys sorted by UTF-16 code unit, no whitespace, integers only, printable ASCII as is and other characters escaped.
         */
        fun canonicalJson(value: Any?): String = when {
            value == null || value == JSONObject.NULL -> "null"
            value is Boolean || value is Int || value is Long -> value.toString()
            value is String -> canonicalString(value)
            value is JSONObject -> value.keys().asSequence().toList()
                .onEach { k -> require(k.all { it.code in 0x20..0x7E }) { "bad key: $k" } }
                .sorted()
                .joinToString(",", "{", "}") { canonicalString(it) + ":" + canonicalJson(value[it]) }
            value is JSONArray ->
                (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value[it]) }
            else -> throw IllegalArgumentException("unsupported value: $value")
        }

        /** The short escapes CanonicalJson uses; other non-printable units become \uXXXX. */
        val ESCAPES = mapOf('"' to "\\\"", '\\' to "\\\\", '\n' to "\\n", '\r' to "\\r", '\t' to "\\t",
            '\b' to "\\b", '\u000C' to "\\f")

        fun canonicalString(s: String): String = s.map { ch ->
            ESCAPES[ch] ?: if (ch in '\u0020'..'\u007E') "$ch" else "\\u%04x".format(ch.code)
        }.joinToString("", "\"", "\"")
    }
}

/** Runs the stand-in on port args[0] (default 8765), printing its base URL, until killed. */
fun main(args: Array<String>) {
    val server = ArchiveStubServer(args.firstOrNull()?.toInt() ?: 8765).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
