/*
 * Separates the two ways an upload can fail. An unreachable archive leaves the capture pending in
 * the outbox for retry, while a refusal with a status code queues it as failed and keeps the
 * server's reason.
 */
package app.reality.capture

import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.net.HttpStatusException
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UploadFailureTest : AppTest() {
    @Test fun anUnreachableArchiveQueuesTheCaptureForRetry() {
        takePhoto()
        phone.archive.stop()
        tap("ARCHIVE")
        check(shows("Couldn't reach", substring = true))
        assertFalse(services.outbox.pending().single().failed)
        // The retry button counts the one waiting item; the archive is still down, so the retry
        // fails with the "Still" wording.
        tap("Retry (1 waiting)")
        check(shows("Still couldn't reach", substring = true))
        tap("Capture another")
        check(shows("PHOTO"))
    }

    @Test fun aRefusedUploadIsQueuedAsFailedWithTheServersReason() {
        val vm = ViewModelProvider(rule.activity)[CaptureViewModel::class.java]
        val clip = File(phone.app.filesDir, "capture-1.jpg").apply { writeBytes(ByteArray(10)) }
        val refusal = HttpStatusException(422, "archive failed", """{"detail": "nonce already used"}""")
        assertTrue(runBlocking { vm.queueToOutboxQueued(clip, "ab", "image", "2026-01-01T00:00:00Z", 422, refusal) })
        val item = services.outbox.pending().single()
        assertTrue(item.failed)
        assertEquals("nonce already used", item.lastError)
        // Once queued, the clip is gone from its first path.
        assertFalse(clip.exists())
    }
}
