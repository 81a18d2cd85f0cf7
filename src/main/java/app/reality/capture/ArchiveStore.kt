package app.reality.capture

import app.reality.capture.net.ArchiveResult

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Saves the clip and its thumbnail to the capture store. */
fun ArchiveStore(
    model: CaptureViewModel,
    video: File,
    result: ArchiveResult,
    capturedAt: String,
    mediaType: String,
): suspend CoroutineScope.() -> File = { model.captureStore.save(
        video,
        result.entryId,
        result.tier,
        model.effectiveIdentity(),
        capturedAt,
        System.currentTimeMillis(),
        Thumbnails.jpegFor(video, mediaType),
    ).media }
