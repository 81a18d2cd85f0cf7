/*
 * Runs the gallery through its cases on top of AppTest. Archived captures live in the capture
 * store, uploads that did not go through live in the outbox, and the list shows both. Deleting an
 * archived entry removes it locally and on the archive. An entry the archive holds no owner for
 * cannot be deleted there and stays with a note. A queued item can be retried, which hands it back
 * to the worker, or deleted after a confirmation, and openGallery waits for the gallery's "Back"
 * so each test taps on a loaded screen.
 */
package app.reality.capture

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.net.ArchiveClient
import app.reality.capture.net.EntryDeleteOutcome
import app.reality.capture.net.HttpStatusException
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GalleryTest : AppTest() {
    private fun openGallery() {
        openDrawer()
        tap("Your captures")
        check(shows("Back"))
    }

    @Test fun theGalleryListsWhatWaitsThenWhatIsKept() {
        archivePhoto()
        tap("Capture another")
        takePhoto()
        phone.archive.stop()
        // The archive is stopped, so this second photo stays in the outbox and the first remains
        // the only stored capture.
        tap("ARCHIVE")
        tap("Capture another")
        openGallery()
        check(shows("1 capture is waiting to archive", substring = true))
        assertTrue(services.captureStore.list().size == 1)
        tap("Verify a photo")
        assertEquals(Intent.ACTION_VIEW, nextIntent()?.action)
    }

    @Test fun aCaptureIsDeletedEverywhere() {
        archivePhoto()
        val entryId = services.captureStore.list().single().entryId
        tap("Capture another")
        openGallery()
        tap("Verified")
        check(shows("Delete"))
        tap("Verify")
        // The entry's verify link ends with its entry id.
        assertTrue(nextIntent()!!.data.toString().endsWith(entryId))
        tap("Delete")
        tap("Delete everywhere")
        check(shows("Nothing here yet", substring = true))
        assertTrue(services.captureStore.list().isEmpty())
        // Asking the archive again finds nothing, so the entry was removed there too.
        assertEquals(EntryDeleteOutcome.ALREADY_GONE, services.archiveClient().deleteEntry(entryId))
    }

    @Test fun anEntryThisPhoneCannotProveStaysWithTheNote() {
        check(shows("PHOTO"))
        // Archived without this phone's signature: the archive knows no owner for it.
        val clip = File(phone.app.cacheDir, "capture-9.jpg").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        val receipt = ArchiveClient(phone.archive.baseUrl).upload(clip, "", null)
        // Saving the receipt by hand puts the entry in the gallery as if this phone had archived
        // it.
        services.captureStore.save(clip, receipt.entryId, receipt.tier, "", null, 0L, null)
        openGallery()
        tap("Registered")
        tap("Delete")
        tap("Delete everywhere")
        check(shows(phone.app.getString(R.string.cannot_prove_note)))
        // The refused deletion leaves the local copy in place.
        assertEquals(1, services.captureStore.list().size)
    }

    @Test fun aQueuedCaptureIsRetriedOrDeleted() {
        check(shows("PHOTO"))
        phone.archive.stop()
        val vm = ViewModelProvider(rule.activity)[CaptureViewModel::class.java]
        val clip = File(phone.app.filesDir, "capture-2.jpg").apply { writeBytes(ByteArray(10)) }
        val refusal = HttpStatusException(422, "archive failed", """{"detail": "refused"}""")
        // A 422 refusal queues the clip as already failed, and the gallery labels it with the
        // server's detail.
        runBlocking { vm.queueToOutboxQueued(clip, "ab", "image", "2026-01-01T00:00:00Z", 422, refusal) }
        openGallery()
        tap("Couldn't archive: refused", substring = true)
        // Retry puts the item back in line; with the archive still stopped, the worker's attempt
        // leaves it pending with an error rather than failed.
        tap("Retry now")
        check(shows("archived automatically", substring = true))
        // Waiting again: the worker has tried it once and found no archive.
        assertTrue(phone.waitFor { services.outbox.pending().any { !it.failed && it.lastError != null } })
        // The first Delete is the row's action and the second confirms it.
        tap("Delete")
        tap("Delete")
        check(shows("Nothing here yet", substring = true))
        assertTrue(services.outbox.pending().isEmpty())
    }
}
