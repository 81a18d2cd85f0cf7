package app.reality.capture

import app.reality.capture.net.ArchiveResult

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Runs the upload pipeline. */
fun ArchiveUpload(
    model: CaptureViewModel,
    video: File,
    capturedAt: String,
): suspend CoroutineScope.() -> ArchiveResult = { model.uploadPipeline(video, capturedAt) }
