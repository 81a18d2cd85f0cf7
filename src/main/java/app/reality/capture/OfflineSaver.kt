package app.reality.capture

import android.util.Log

import app.reality.capture.net.Challenge
import app.reality.capture.outbox.QueueInfo

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Saves a clip to the offline store, returning whether it was kept. */
fun OfflineSaver(
    challenge: Challenge?,
    model: CaptureViewModel,
    video: File,
    mediaType: String,
    capturedAt: String,
): suspend CoroutineScope.() -> Boolean = {
    try {
        // A failed attestation must not lose the clip: it is saved without one.
        val attestation =
            if (challenge != null) {
                // Signing failures are caught here so the outer catch does not report the whole
                // save as failed.
                try {
                    model.buildAttestation(video, capturedAt, challenge)
                } catch (c: CancellationException) {
                    throw c
                } catch (signingError: Throwable) {
                    Log.w("Capture", "offline capture could not be attested", signingError)
                    null
                }
            } else {
                // Without a challenge there is nothing to sign, and the queued nonce is null too.
                null
            }
        // The nonce, media type and capture time travel with the queued clip.
        model.outbox.save(
            video,
            model.effectiveIdentity(),
            attestation,
            null,
            QueueInfo(true, challenge?.nonce, mediaType, capturedAt),
            Thumbnails.jpegFor(video, mediaType),
        )
        // Drop the recording: the outbox owns the bytes from here.
        video.delete()
        // Reached only once the outbox save returned without throwing.
        true
    } catch (c: CancellationException) {
        throw c
    } catch (saveError: Throwable) {
        // Any other failure, including the thumbnail, reports false and leaves the recording
        // undeleted; cancellation is rethrown, so the cancelled coroutine ends.
        Log.w("Capture", "could not save the offline capture", saveError)
        false
    }
}
