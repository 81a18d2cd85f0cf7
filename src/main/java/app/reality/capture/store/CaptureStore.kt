/*
 * Archives each capture in its own directory under root, named by entryId, holding the media, an
 * optional thumbnail and a meta.json from which read rebuilds a CaptureRecord. save writes
 * meta.json after the media and thumbnail, then reads it back. list, get and totalBytes see only
 * directories whose metadata parses.
 */
package app.reality.capture.store

import java.io.File
import org.json.JSONObject

/**
 * On-device archive of captures. One directory per capture under [root], re-derivable from
 * meta.json.
 *
 * [rename] moves the media into the capture directory; when it fails the media is copied and
 * the source deleted.
 */
class CaptureStore(
    private val root: File,
    private val rename: (File, File) -> Boolean = File::renameTo,
) {

    fun save(
        media: File,
        entryId: String,
        tier: Int,
        identity: String,
        capturedAt: String?,
        archivedAt: Long,
        thumbnailJpeg: ByteArray?,
    ): CaptureRecord {
        // Only a jpg extension, in any case, counts as an image, so a png or mp4 source is stored
        // as media.mp4 of type video.
        val type = if (media.extension.equals("jpg", ignoreCase = true)) "image" else "video"
        val dir = File(root, entryId).apply { mkdirs() }
        val dest = File(dir, if (type == "image") "media.jpg" else "media.mp4")
        if (!rename(media, dest)) {
            // Overwrite lets a save under an existing entryId replace earlier media instead of
            // failing.
            media.copyTo(dest, overwrite = true)
            check(media.delete()) { "CaptureStore: copied $media to $dest but could not delete the source" }
        }
        if (thumbnailJpeg != null) File(dir, "thumb.jpg").writeBytes(thumbnailJpeg)
        JSONObject()
            .put("entryId", entryId)
            .put("tier", tier)
            .put("identity", identity)
            .put("archivedAt", archivedAt)
            .put("mediaType", type)
            .put("sizeBytes", dest.length())
            .apply { if (capturedAt != null) put("capturedAt", capturedAt) }
            .also { File(dir, "meta.json").writeText(it.toString()) }
        // Safe to assert non-null because the JSON just written holds every key read requires.
        return read(dir)!!
    }

    /** All local records, most recent first. */
    fun list(): List<CaptureRecord> =
        root.listFiles().orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { read(it) }
            .sortedByDescending { it.archivedAt }

    fun get(entryId: String): CaptureRecord? = read(File(root, entryId))

    fun delete(entryId: String) {
        File(root, entryId).deleteRecursively()
    }

    /** Total size of all archived media. */
    fun totalBytes(): Long = list().sumOf { it.sizeBytes }

    private fun read(dir: File): CaptureRecord? {
        val meta = File(dir, "meta.json")
        if (!meta.exists()) return null
        // A missing key or malformed JSON yields null, so list skips a corrupt directory instead
        // of throwing.
        return runCatching {
            val o = JSONObject(meta.readText())
            CaptureRecord(
                entryId = o.getString("entryId"),
                tier = o.getInt("tier"),
                identity = o.getString("identity"),
                capturedAt = if (o.has("capturedAt")) o.getString("capturedAt") else null,
                archivedAt = o.getLong("archivedAt"),
                mediaType = o.getString("mediaType"),
                sizeBytes = o.getLong("sizeBytes"),
                dir = dir,
            )
        }.getOrNull()
    }
}
