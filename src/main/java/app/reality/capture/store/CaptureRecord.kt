package app.reality.capture.store

import java.io.File

/**
 * One on-device capture: the media file (media.jpg or media.mp4), an optional JPEG thumbnail
 * and a meta.json record, all under [dir].
 */
data class CaptureRecord(
    val entryId: String,
    val tier: Int,
    val identity: String,
    val capturedAt: String?,
    val archivedAt: Long,
    val mediaType: String,
    val sizeBytes: Long,
    val dir: File,
) {
    /**
     * Any mediaType other than "image" resolves to media.mp4, matching how save names the file.
     */
    val media: File get() = File(dir, if (mediaType == "image") "media.jpg" else "media.mp4")
    val thumb: File get() = File(dir, "thumb.jpg")
}
