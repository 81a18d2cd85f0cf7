package app.reality.capture.outbox

import app.reality.capture.offline.atomicWrite
import app.reality.capture.offline.syncedCopy
import java.io.File
import org.json.JSONObject

/**
 * On-disk outbox of captures awaiting upload. Each item is a directory holding the media file, an optional
 * thumbnail and a `meta.json` with the per-media identity, the optional attestation and calibration metadata,
 * and the item's queue state.
 */
class Outbox(private val root: File, private val clock: () -> Long = System::currentTimeMillis) {

    /**
     * Copies [video] into a new item directory together with the optional thumbnail, then records the
     * per-media `identity`, the optional [attestationJson] and [calibMeta], the offline/nonce flags, the media
     * type and `captured_at` from [info] in `meta.json`. Returns the item directory.
     */
    fun save(
        video: File,
        identity: String,
        attestationJson: String? = null,
        calibMeta: String? = null,
        info: QueueInfo = QueueInfo(),
        thumbnailJpeg: ByteArray? = null,
    ): File {
        val now = clock()
        // The 13-digit zero-padded millisecond time makes names sort in time order as text, and
        // the nanoTime suffix keeps two saves in the same millisecond apart. For example, now = 42
        // gives "item-0000000000042-<nanos>".
        val id = "item-%013d-%d".format(now, System.nanoTime())
        val dir = File(root, id).apply { mkdirs() }
        // A source file with no extension is stored as "media.mp4", so it is typed as video.
        val ext = video.extension.ifEmpty { "mp4" }
        val baseName = "media.$ext"
        syncedCopy(video, File(dir, baseName))
        // The thumbnail is written before meta.json, whose presence marks the item as listable.
        if (thumbnailJpeg != null) atomicWrite(File(dir, "thumb.jpg"), thumbnailJpeg)

        val meta = JSONObject().put("identity", identity).put("filename", baseName)
        if (attestationJson != null) meta.put("attestation", attestationJson)
        if (calibMeta != null) meta.put("calib_meta", calibMeta)
        meta.put("offline", info.offline)
        if (info.nonce != null) meta.put("nonce", info.nonce)
        // An explicit media type wins. Otherwise only a ".jpg" name counts as an image.
        meta.put("media_type", info.mediaType ?: mediaTypeOf(baseName))
        if (info.capturedAt != null) meta.put("captured_at", info.capturedAt)
        // New items start pending with zero attempts. created_at_ms is the primary sort key in
        // pending().
        meta.put("state", OutboxItem.STATE_PENDING).put("attempts", 0).put("created_at_ms", now)
        val metaFile = File(dir, "meta.json")
        // meta.json is written last. A save interrupted during the copy or thumbnail leaves a
        // directory without it, which pending() skips.
        atomicWrite(metaFile, meta.toString())
        return dir
    }

    /** All items that have metadata, oldest first. Unreadable item dirs are skipped. */
    fun pending(): List<OutboxItem> =
        (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory && File(it, "meta.json").exists() }
            .mapNotNull { read(it) }
            .sortedWith(compareBy({ it.createdAtMs }, { it.dir.name }))   // created_at_ms, ties → name

    /** The item with id [id] (its directory name), or null if absent. Any value that is empty or contains `/`
     *  or `..` is rejected before it reaches the filesystem. */
    fun get(id: String): OutboxItem? {
        // This keeps lookups inside root. "a/b" and ".." return null without touching the
        // filesystem.
        if (id.isEmpty() || id.contains('/') || id.contains("..")) return null
        val dir = File(root, id)
        return if (dir.isDirectory) read(dir) else null
    }

    /** Records an upload attempt: optionally increments `attempts`, and sets or clears `last_error` and
     *  `retry_not_before_ms`. */
    fun recordAttempt(item: OutboxItem, error: String?, notBeforeMs: Long? = null, count: Boolean = true) =
        rewrite(item) { meta ->
            if (count) meta.put("attempts", (meta.optInt("attempts", 0)) + 1)
            if (error != null) meta.put("last_error", error) else meta.remove("last_error")
            // A zero or negative delay clears any earlier retry time, the same as passing null.
            if (notBeforeMs != null && notBeforeMs > 0) meta.put("retry_not_before_ms", notBeforeMs)
            else meta.remove("retry_not_before_ms")
        }

    /** Marks the item as failed with the given [kind], counting the attempt and clearing any retry delay. */
    fun markFailed(item: OutboxItem, error: String, kind: String = OutboxItem.FAILURE_REFUSED) =
        rewrite(item) { meta ->
            meta.put("attempts", (meta.optInt("attempts", 0)) + 1)
            meta.put("last_error", error)
            meta.put("state", OutboxItem.STATE_FAILED)
            meta.put("failure_kind", kind)
            meta.remove("retry_not_before_ms")
        }

    /** Puts an item back in the pending state with no attempts, error, failure kind or retry delay. */
    fun resetForRetry(item: OutboxItem) = rewrite(item) { meta ->
        meta.put("state", OutboxItem.STATE_PENDING)
        meta.put("attempts", 0)
        meta.remove("last_error")
        meta.remove("failure_kind")
        meta.remove("retry_not_before_ms")
    }

    /** Deletes an item (media file + metadata + its item directory). */
    fun delete(item: OutboxItem) {
        item.dir.deleteRecursively()
    }

    /**
     * The whole JSON object is read and written back, so keys the edit does not touch are kept. An
     * item whose meta.json is gone is left alone.
     */
    private fun rewrite(item: OutboxItem, edit: (JSONObject) -> Unit) {
        val metaFile = File(item.dir, "meta.json")
        if (!metaFile.exists()) return
        val meta = JSONObject(metaFile.readText())
        edit(meta)
        atomicWrite(metaFile, meta.toString())
    }

    /**
     * Any failure, such as malformed JSON or a missing identity, drops the whole item rather than
     * returning a partial one.
     */
    private fun read(dir: File): OutboxItem? = runCatching {
        val meta = JSONObject(File(dir, "meta.json").readText())
        // Metadata without a filename falls back to "video.mp4".
        val filename = if (meta.has("filename")) meta.getString("filename") else "video.mp4"
        val attestation = if (meta.has("attestation")) meta.getString("attestation") else null
        OutboxItem(
            dir = dir,
            video = File(dir, filename),
            identity = meta.getString("identity"),
            attestationJson = attestation,
            calibMeta = if (meta.has("calib_meta")) meta.getString("calib_meta") else null,
            offline = meta.optBoolean("offline", false),
            nonce = if (meta.has("nonce")) meta.optString("nonce").takeIf { it.isNotEmpty() } else null,
            mediaType = meta.optString("media_type").takeIf { it.isNotEmpty() } ?: mediaTypeOf(filename),
            capturedAt = meta.optString("captured_at").takeIf { it.isNotEmpty() }
                ?: capturedAtOf(attestation),
            state = meta.optString("state").takeIf { it.isNotEmpty() } ?: OutboxItem.STATE_PENDING,
            attempts = meta.optInt("attempts", 0),
            lastError = if (meta.has("last_error")) meta.optString("last_error").takeIf { it.isNotEmpty() } else null,
            createdAtMs = meta.optLong("created_at_ms", dir.lastModified()),
            retryNotBeforeMs = meta.optLong("retry_not_before_ms", 0),
            failureKind = if (meta.has("failure_kind")) meta.optString("failure_kind").takeIf { it.isNotEmpty() } else null,
        )
    }.getOrNull()  // an unreadable item dir yields null

    private companion object {
        /** Media type inferred from the filename extension. */
        fun mediaTypeOf(filename: String): String =
            if (filename.endsWith(".jpg", ignoreCase = true)) "image"
            else "video"

        /** The `captured_at` field of the attestation JSON; null if absent, empty or unparsable. */
        fun capturedAtOf(attestationJson: String?): String? = runCatching {
            // An attestation that is not a JSON object yields null instead of failing the read.
            attestationJson?.let { JSONObject(it).optString("captured_at").takeIf { s -> s.isNotEmpty() } }
        }.getOrNull()
    }
}
