package app.reality.capture.net

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the archive server: challenges, capture uploads, enrollment,
 * calibration listing and owner deletions.
 */
class ArchiveClient(
    private val baseUrl: String,
    // Bearer token sent as an Authorization header when there is no
    // enrolled device identity. Empty = no Authorization header.
    private val writeToken: String = "",
    // Optional per-device identity: when present, requests carry the
    // device-signature headers instead of the bearer token.
    private val deviceAuth: DeviceAuth? = null,
) {
    /**
     * The long write and read timeouts leave room for large capture uploads. Connecting still
     * fails fast.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * An empty token sends no Authorization header at all.
     */
    private fun Request.Builder.withWriteAuth(): Request.Builder =
        if (writeToken.isNotEmpty()) header("Authorization", "Bearer $writeToken") else this

    /**
     * Add the device-signature headers: X-Device-Id, X-Timestamp and
     * X-Device-Signature over method, path, device id, timestamp and
     * sha256(bodyBytes), joined by "|". Path is the server-side path
     * without the base URL (e.g. "/archive"). Falls back to the bearer
     * token when there is no enrolled identity.
     */
    private fun Request.Builder.withAuth(
        method: String, path: String, bodyBytes: ByteArray,
    ): Request.Builder {
        val auth = deviceAuth ?: return withWriteAuth()
        // Unix seconds from the device clock, not milliseconds. The same string is both signed and
        // sent, so a wrong device clock shows up as a 401 (see clockSkewLikely in
        // classifyArchive).
        val ts = (System.currentTimeMillis() / 1000).toString()
        // The server-side path must match the URL exactly, already percent-encoded (see
        // deleteEntry). An empty body signs the digest of zero bytes, which matches EMPTY_POST.
        val message =
            "$method|$path|${auth.deviceId}|$ts|${sha256Hex(bodyBytes)}".toByteArray()
        // Lowercase hex, two characters per signature byte.
        val sig = auth.signFn(message).joinToString("") { "%02x".format(it) }
        return header("X-Device-Id", auth.deviceId)
            .header("X-Timestamp", ts)
            .header("X-Device-Signature", sig)
    }

    /** Fetch a one-time attestation nonce + session id. */
    fun fetchChallenge(): Challenge {
        val req = Request.Builder()
            .url("$baseUrl/challenge")
            .withAuth("POST", "/challenge", ByteArray(0))
            .post(EMPTY_POST)
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw HttpStatusException(resp.code, "challenge failed: HTTP ${resp.code}")
            }
            return try {
                val j = JSONObject(resp.body!!.string())
                Challenge(
                    sessionId = j.getString("session_id"),
                    nonce = j.getString("nonce"),
                    expiresIn = j.getInt("expires_in"),
                )
            } catch (e: JSONException) {
                throw UnreadableResponseException("challenge", e)
            }
        }
    }

    /**
     * Batch-fetch server nonces for offline capture. Device-signed. The
     * response carries the per-nonce deadlines (use_by/upload_by) plus
     * server_time.
     *
     * @throws NotEnrolledException if there is no device identity
     * @throws HttpStatusException on a non-2xx response
     * @throws UnreadableResponseException if the body has no "nonces" array
     * @throws IOException on transport failure
     */
    fun fetchOfflineNonces(): OfflineNonceBatch {
        // Checked up front because withAuth would otherwise quietly fall back to the bearer token.
        if (deviceAuth == null) throw NotEnrolledException()
        val req = Request.Builder()
            .url("$baseUrl/challenge/offline")
            .withAuth("POST", "/challenge/offline", ByteArray(0))
            .post(EMPTY_POST)
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw HttpStatusException(
                    resp.code, "offline challenge failed: HTTP ${resp.code}")
            }
            val j = try {
                // Reading "nonces" inside the try means a body without that array becomes
                // UnreadableResponseException instead of a bare JSONException.
                JSONObject(resp.body!!.string()).also { it.getJSONArray("nonces") }
            } catch (e: JSONException) {
                throw UnreadableResponseException("offline challenge", e)
            }
            val arr = j.getJSONArray("nonces")
            val nonces = (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                ServerNonce(
                    nonce = o.getString("nonce"),
                    issuedAt = o.getDouble("issued_at"),
                    useBy = o.getDouble("use_by"),
                    uploadBy = o.getDouble("upload_by"),
                )
            }
            return OfflineNonceBatch(
                nonces = nonces,
                maxOutstanding = j.optInt("max_outstanding", nonces.size),
                useWindowS = j.optLong("use_window_s", 259200L),
                uploadWindowS = j.optLong("upload_window_s", 604800L),
                serverTime = j.getDouble("server_time"),
            )
        }
    }

    /** Fetch a fresh enrollment nonce; not device-signed, since the caller has no identity yet. */
    fun fetchEnrollChallenge(): Challenge {
        val req = Request.Builder().url("$baseUrl/enroll/challenge").post(EMPTY_POST).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("enroll challenge failed: HTTP ${resp.code}")
            val j = JSONObject(resp.body!!.string())
            return Challenge(
                sessionId = j.optString("session_id", ""),
                nonce = j.getString("nonce"),
                expiresIn = j.getInt("expires_in"),
            )
        }
    }

    /**
     * Register this device's signing public key with the server
     * (POST /enroll). The [nonce] should come from [fetchEnrollChallenge];
     * [certChainBase64] is sent as JSON null when empty.
     *
     * @return the server-assigned device_id.
     * @throws IOException on a non-2xx response.
     */
    fun enroll(
        pubkeyHex: String,
        certChainBase64: List<String>,
        nonce: String,
    ): String {
        val jsonBody = JSONObject().apply {
            put("pubkey", pubkeyHex)
            put(
                "cert_chain", if (certChainBase64.isEmpty()) JSONObject.NULL
                else JSONArray(certChainBase64)
            )
            put("nonce", nonce)
        }.toString().toRequestBody(JSON_MEDIA_TYPE)
        // NOT device-signed: the caller isn't enrolled yet — this call mints
        // the identity.
        val req = Request.Builder().url("$baseUrl/enroll").post(jsonBody).build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body!!.string()
            if (!resp.isSuccessful) {
                throw IOException("enroll failed: HTTP ${resp.code}: $body")
            }
            return JSONObject(body).getString("device_id")
        }
    }

    /**
     * DELETE /calib/contributor/me — deletes all of the caller's
     * calibration data from the server. The request must be device-signed,
     * so the caller must be enrolled (deviceAuth != null). Returns the
     * count of deleted rows; any non-2xx throws.
     */
    fun deleteMyCalibData(): Int {
        // Without this check the deletion would go out under the bearer token instead of a device
        // signature.
        if (deviceAuth == null) {
            throw IOException("no enrolled device identity; deletion must be device-signed")
        }
        val req = Request.Builder()
            .url("$baseUrl/calib/contributor/me")
            .withAuth("DELETE", "/calib/contributor/me", ByteArray(0))
            .delete(EMPTY_POST)
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body!!.string()
            if (!resp.isSuccessful) {
                throw IOException("delete failed: HTTP ${resp.code}: $body")
            }
            // A missing "deleted" count reads as 0.
            return JSONObject(body).optInt("deleted", 0)
        }
    }

    /**
     * DELETE /entry/{entry_id} — owner-signed removal of an archive entry.
     * 403 maps to [EntryDeleteOutcome.NOT_OWNER], 404/410 to
     * [EntryDeleteOutcome.ALREADY_GONE].
     *
     * @throws NotEnrolledException if there is no device identity.
     * @throws DeleteRefusedException on any other non-2xx response.
     */
    fun deleteEntry(entryId: String): EntryDeleteOutcome {
        if (deviceAuth == null) throw NotEnrolledException()
        // The same encoded path goes into both the URL and the signature, so an id with "/" or a
        // space stays one segment and still verifies.
        val path = "/entry/${pathSegment(entryId)}"
        val req = Request.Builder()
            .url("$baseUrl$path")
            .withAuth("DELETE", path, ByteArray(0))
            .delete(EMPTY_POST)
            .build()
        http.newCall(req).execute().use { resp ->
            return when {
                resp.isSuccessful -> EntryDeleteOutcome.DELETED
                resp.code == 403 -> EntryDeleteOutcome.NOT_OWNER
                // The entry is already gone, so a repeated delete is not an error.
                resp.code == 404 || resp.code == 410 -> EntryDeleteOutcome.ALREADY_GONE
                else -> throw DeleteRefusedException(resp.code, resp.body?.string().orEmpty())
            }
        }
    }

    /**
     * Fetch the calibration capture catalog.
     *
     * If [session] is null/blank, GETs /calib/captures and lists every
     * capture; otherwise GETs /calib/captures?session={session}.
     * Non-2xx throws like the other methods in this class. Each capture's
     * [CalibCapture.thumbnailB64] is null when the server omitted the
     * thumbnail.
     */
    fun fetchCalibCaptures(session: String?): CalibCatalog {
        val url = buildString {
            append("$baseUrl/calib/captures")
            if (!session.isNullOrBlank()) append("?session=${URLEncoder.encode(session, "UTF-8")}")
        }
        // The catalog is fetched with the bearer token only, never device-signed. The query string
        // would not be covered by the signed path.
        val req = Request.Builder().url(url).withWriteAuth()
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("calib list failed: HTTP ${resp.code}")
            val j = JSONObject(resp.body!!.string())
            val arr = j.getJSONArray("captures")
            val captures = (0 until arr.length()).map { index ->
                val obj = arr.getJSONObject(index)
                CalibCapture(
                    entryId = obj.getString("entry_id"),
                    sessionLabel = obj.optString("session_label", ""),
                    deviceModel = if (obj.isNull("device_model")) null else obj.optString("device_model"),
                    thumbnailB64 = if (obj.isNull("thumbnail")) null else obj.optString("thumbnail"),
                )
            }
            // A missing "transports" array → null, not an empty list.
            val transportsObj = j.optJSONArray("transports")
            // A null result means the server sent no transports list, which is distinct from an
            // empty one.
            val transports = transportsObj?.let {
                (0 until it.length()).map { i -> it.getString(i) }
            }
            return CalibCatalog(captures = captures, transports = transports)
        }
    }

    companion object {
        // HTTP statuses that are PERMANENT refusals: resubmitting the same
        // bytes yields the same code. 403 and 404 count only with a JSON
        // "detail" body (see isPermanentRefusal).
        val PERMANENT_CODES = setOf(400, 403, 404, 409, 413, 422)
        // Codes that are Permanent only when the body is the server's JSON
        // "detail"; without that body they stay retryable.
        private val ARCHIVE_ONLY_CODES = setOf(403, 404)
        /**
         * Zero bytes with no content type; it is shared by the POSTs and DELETEs that carry no
         * payload.
         */
        val EMPTY_POST: RequestBody = ByteArray(0).toRequestBody()
        val JSON_MEDIA_TYPE: MediaType = "application/json".toMediaType()

        // A permanent refusal must be the server's structured JSON
        // ("detail"), not e.g. an HTML error page: the body has to parse
        // and carry "detail".
        fun isPermanentRefusal(code: Int, body: String): Boolean {
            if (code !in PERMANENT_CODES) return false
            // 400, 409, 413 and 422 are permanent whatever the body says.
            if (code !in ARCHIVE_ONLY_CODES) return true
            // A body that doesn't parse as JSON, or lacks "detail", leaves 403/404 retryable. For
            // example, an HTML 404 page falls to the final branch of classifyArchive as Transient
            // "HTTP 404".
            return runCatching {
                JSONObject(body.trim()).has("detail")
            }.getOrDefault(false)
        }

        /** Extract the server's human-readable `detail` (or the joined
         *  "msg" entries of a detail array) from an error body. Falls back
         *  to the body itself — unless it is an HTML page — truncated to
         *  200 chars. */
        fun serverMessage(body: String): String {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return ""
            val fromJson = runCatching {
                val detail = JSONObject(trimmed).opt("detail")
                when (detail) {
                    is String -> detail
                    is JSONArray -> (0 until detail.length()).mapNotNull {
                        // Entries without a non-empty "msg" are dropped. For example,
                        // [{"msg":"a"},{},{"msg":"b"}] gives "a; b".
                        detail.optJSONObject(it)?.optString("msg")?.takeIf { m -> m.isNotEmpty() }
                    }.joinToString("; ")
                    else -> null
                }
            }.getOrNull()
            // Order of preference: the JSON detail, then the raw body unless it starts with "<",
            // then "". The 200-char cut applies to all three. A detail array with no usable "msg"
            // gives "" and hides the body; a numeric detail falls back to the raw JSON text.
            return (fromJson ?: trimmed.takeIf { !it.startsWith("<") } ?: "").take(200)
        }

        /** Lowercase-hex SHA-256 — the body digest in the request signature. */
        fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(data)
                .joinToString("") { "%02x".format(it) }

        /** Percent-encode a single URL path segment; space is "%20" (never "+"). */
        fun pathSegment(segment: String): String =
            URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

        /** Parse an archive receipt. The optional "capture_window" object
         *  supplies not_before/not_after; an absent block, key or non-numeric
         *  value reads as null. */
        fun parseArchiveResult(json: JSONObject): ArchiveResult {
            val cw = json.optJSONObject("capture_window")
            return ArchiveResult(
                entryId = json.getString("entry_id"),
                tier = json.getInt("tier"),
                tierReason = if (json.isNull("tier_reason")) null else json.optString("tier_reason"),
                duplicate = json.optBoolean("duplicate", false),
                offline = json.optBoolean("offline", false),
                captureNotBefore = cw.optDoubleOrNull("not_before"),
                captureNotAfter = cw.optDoubleOrNull("not_after"),
            )
        }

        /** The value at [key] as a Double, or null when the object or key
         *  is missing, the value is null, or it doesn't read as a number. */
        private fun JSONObject?.optDoubleOrNull(key: String): Double? {
            // isNull is true both for an absent key and for a JSON null.
            if (this == null || isNull(key) || !has(key)) return null
            val v = optDouble(key)
            // optDouble yields NaN for a value that can't be read as a number; that case becomes
            // null as well.
            return if (!v.isNaN()) v else null
        }

        /**
         * Maps an archive HTTP response to an [UploadOutcome]: 2xx →
         * Archived (an unreadable success body is Transient), 410 →
         * Withdrawn, permanent refusals → Permanent, 401 → Transient with a
         * clock-skew hint for stale-timestamp messages, 429/503/other →
         * Transient with the Retry-After seconds.
         */
        fun classifyArchive(code: Int, body: String, retryAfter: String?): UploadOutcome {
            // Only the delta-seconds form of Retry-After is read; an HTTP-date value gives null.
            val retryAfterSeconds = retryAfter?.trim()?.toLongOrNull()
            return when {
                // 2xx is tested first, so a success body is never read as a refusal. A
                // JSONException from a missing receipt field also lands in the catch below.
                code in 200..299 -> try {
                    UploadOutcome.Archived(parseArchiveResult(JSONObject(body)))
                } catch (e: JSONException) {
                    UploadOutcome.Transient("unreadable archive response", code, null, true)
                }
                code == 410 -> UploadOutcome.Withdrawn
                isPermanentRefusal(code, body) -> UploadOutcome.Permanent(code, serverMessage(body))
                code == 401 -> {
                    val msg = serverMessage(body)
                    UploadOutcome.Transient(
                        "the archive did not accept this phone's signature" +
                            if (msg.isNotEmpty()) ": $msg" else "",
                        code, retryAfterSeconds,
                        clockSkewLikely = msg.contains("stale_timestamp") ||
                            msg.contains("stale timestamp"),
                    )
                }
                code == 429 -> UploadOutcome.Transient("rate limited", code, retryAfterSeconds)
                code == 503 -> UploadOutcome.Transient(
                    "archive busy", code, retryAfterSeconds)
                else -> {
                    val msg = serverMessage(body)
                    UploadOutcome.Transient(
                        "HTTP $code" + if (msg.isNotEmpty()) ": $msg" else "",
                        code, retryAfterSeconds)
                }
            }
        }
    }

    /**
     * Lenient multipart build + classify — see [upload] for fields. A
     * missing or unreadable file is Permanent; signing and network
     * failures are mapped to Transient diagnostics instead of escaping.
     */
    fun uploadOutcome(
        video: File,
        identity: String,
        attestationJson: String?,
        calibMeta: String? = null,
    ): UploadOutcome {
        // Status code 0 marks a local refusal; no request was sent.
        if (!video.exists()) {
            return UploadOutcome.Permanent(0, "the capture file is missing")
        }
        val request = try {
            archiveRequest(video, identity, attestationJson, calibMeta)
        } catch (e: IOException) {
            return UploadOutcome.Permanent(0, "the capture file could not be read")
        } catch (e: Exception) {
            // Key or signing failures become a transient state instead of
            // escaping to the caller.
            return UploadOutcome.Transient(
                "could not sign the upload (${e.javaClass.simpleName})"
            )
        }
        return try {
            http.newCall(request).execute().use { resp ->
                classifyArchive(
                    resp.code, resp.body?.string().orEmpty(), resp.header("Retry-After"))
            }
        } catch (e: IOException) {
            UploadOutcome.Transient(
                "couldn't reach the archive (${e.javaClass.simpleName})", null, null, true)
        }
    }

    private fun archiveRequest(
        video: File,
        identity: String,
        attestationJson: String?,
        calibMeta: String?,
    ): Request {
        // A .jpg capture is labelled image/jpeg; everything else is sent
        // as video/mp4.
        val isPhoto = video.name.lowercase().endsWith(".jpg")
        val mime = if (isPhoto) "image/jpeg" else "video/mp4"
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("video", video.name,
                video.asRequestBody(mime.toMediaType()))
            .addFormDataPart("identity", identity)
            // Lets the server file a photo capture as an image.
            .apply { if (isPhoto) addFormDataPart("media_type", "image") }
            // Optional fields are added only when present.
            .apply {
                if (attestationJson != null) {
                    addFormDataPart("attestation", attestationJson)
                }
                if (calibMeta != null) {
                    addFormDataPart("calib_meta", calibMeta)
                }
            }
            .build()
        // The multipart body is buffered to memory before signing so the
        // digest covers exactly the bytes sent.
        val body = multipart.let {
            val buf = Buffer()
            // The whole capture file is read into memory here, so heap use grows with the video
            // size. An unreadable file fails here as an IOException, before any network call.
            it.writeTo(buf)
            buf.readByteArray()
        }
        // The multipart content type carries the boundary string, so it must come from the same
        // builder whose bytes were buffered; a fresh boundary would no longer match the body.
        val bodyType = multipart.contentType()
        val bodyOut = body.toRequestBody(bodyType)
        return Request.Builder()
            .url("$baseUrl/archive")
            .withAuth("POST", "/archive", body)
            .post(bodyOut)
            .build()
    }

    /** Upload one capture + session-bound identity. Throws on failure. */
    fun upload(
        video: File,
        identity: String,
        attestationJson: String?,
        calibMeta: String? = null,
    ): ArchiveResult {
        // Unlike uploadOutcome, failures escape: I/O, signing, non-2xx and JSONException from a
        // malformed receipt.
        val req = archiveRequest(video, identity, attestationJson, calibMeta)
        http.newCall(req).execute().use { resp ->
            val body = resp.body!!.string()
            if (!resp.isSuccessful) {
                // The raw body is passed separately so callers can classify the refusal.
                throw HttpStatusException(resp.code, "archive failed: HTTP ${resp.code}: $body", body)
            }
            return parseArchiveResult(JSONObject(body))
        }
    }

}

/** Plain-language copy for a failed in-app deletion. */
fun deleteFailureNotice(e: Throwable): String = when (e) {
    is NotEnrolledException ->
        "This phone hasn't finished setting up with the archive yet, so nothing was deleted. " +
            "Try again in a minute."
    is DeleteRefusedException -> if (e.code == 401) {
        "The archive didn't accept this phone's signature, so nothing was deleted. " +
            "Email support@capture-app.example and we'll remove it."
    } else {
        "The archive couldn't delete this right now (error ${e.code}). " +
            "Nothing was deleted. Try again shortly."
    }
    else ->
        "Couldn't reach the archive, so nothing was deleted. " +
            "Check your connection and try again."
}
