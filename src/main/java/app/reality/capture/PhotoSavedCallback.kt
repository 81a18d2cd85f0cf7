/*
 * Passes CameraX's photo-save result to the view model: on success the saved file goes to
 * onRecorded; on failure the file is deleted and the error message is reported.
 */
package app.reality.capture

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import java.io.File

internal class PhotoSavedCallback(
    private val vm: CaptureViewModel,
    private val file: File,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(results: ImageCapture.OutputFileResults) {
        vm.onRecorded(file)
    }

    override fun onError(e: ImageCaptureException) {
        file.delete()
        vm.onRecordingFailed("photo error: ${e.message}")
    }
}
