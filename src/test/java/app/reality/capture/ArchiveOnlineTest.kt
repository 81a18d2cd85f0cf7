package app.reality.capture

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class ArchiveOnlineTest : AppTest() {
    private fun recordings() = phone.app.filesDir.listFiles { f -> f.name.startsWith("capture-") }!!.toList()

    @Test fun aPhotoIsArchivedKeptAndShared() {
        archivePhoto()
        val record = services.captureStore.list().single()
        assertTrue(record.media.exists() && record.thumb.exists() && File(record.media.parentFile, "meta.json").exists())
        tap("Share this capture")
        val chooser = nextIntent()!!
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(record.entryId))
        tap("Verify result")
        assertTrue(nextIntent()!!.data.toString().endsWith(record.entryId))
        tap("Capture another")
        check(shows("PHOTO"))
    }

    // Native graphics, as the start runs: there a surface needs a real native object to be valid.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aVideoIsRecordedStoppedAndArchived() {
        check(shows("RECORD VIDEO"))
        phone.waitFor(3_000) { false }
        // The second video comes after "Capture another", on the camera's new binding.
        repeat(2) {
            tap("RECORD VIDEO")
            tap("STOP RECORDING")
            tap("ARCHIVE")
            check(shows("Verified capture"))
            tap("Capture another")
        }
        assertEquals(listOf("video", "video"), services.captureStore.list().map { it.mediaType })
    }

    @Test fun discardDeletesTheRecordingAndGoesBackToIdle() {
        takePhoto()
        assertEquals(1, recordings().size)
        tap("DISCARD")
        check(shows("PHOTO"))
        assertTrue(recordings().isEmpty())
    }
}
