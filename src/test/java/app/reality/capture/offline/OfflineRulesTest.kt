/*
 * Tests the offline pieces against files in a temporary folder and a clock the test moves by hand:
 * now, in milliseconds, is read by NoncePool, Outbox and OutboxUploader. OfflinePolicy's wording
 * and failure rules come first. Then come how NoncePool hands out, takes back and remembers server
 * nonces, and how Outbox stores, orders and marks items. Last, OutboxUploader drains the outbox
 * through upload, isStored, store and topUp callbacks whose calls the test logs in stored, uploads
 * and topUps. Since now is a plain field, each test sets it before the step it times.
 */
package app.reality.capture.offline

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.net.ArchiveResult
import app.reality.capture.net.HttpStatusException
import app.reality.capture.net.OfflineNonceBatch
import app.reality.capture.net.ServerNonce
import app.reality.capture.net.UploadOutcome
import app.reality.capture.offline.OutboxUploader.DeleteResult
import app.reality.capture.outbox.Outbox
import app.reality.capture.outbox.OutboxItem
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OfflineRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Test clock in ms; JUnit makes a new instance per test, so each test starts at 0.
     */
    private var now = 0L

    // ----- OfflinePolicy -----

    @Test fun offlineFailureIsIoOrServerSide() {
        // Network errors and 503 count as offline, while a 422 refusal and unrelated exceptions do
        // not.
        assertTrue(OfflinePolicy.isOfflineFailure(IOException("reset")))
        assertTrue(OfflinePolicy.isOfflineFailure(HttpStatusException(503, "busy")))
        assertFalse(OfflinePolicy.isOfflineFailure(HttpStatusException(422, "refused")))
        assertFalse(OfflinePolicy.isOfflineFailure(IllegalStateException("bug")))
    }

    @Test fun permanentReasonWording() {
        // 413 gets fixed wording whatever the message; code 0 passes its message through; a blank
        // message falls back to naming the status code.
        assertEquals("the file is too large for the archive", OfflinePolicy.permanentReason(413, "limit 1GB"))
        assertEquals("the capture file is missing", OfflinePolicy.permanentReason(0, "the capture file is missing"))
        assertEquals("the archive refused it (error 422)", OfflinePolicy.permanentReason(422, " "))
        assertEquals("bad nonce", OfflinePolicy.permanentReason(422, "bad nonce"))
    }

    @Test fun queuedLabelWording() {
        // The first argument picks the failed or the waiting wording, and a blank or null reason
        // drops the suffix.
        assertEquals("Couldn't archive: timeout", OfflinePolicy.queuedLabel(true, "timeout"))
        assertEquals("Couldn't archive", OfflinePolicy.queuedLabel(true, " "))
        assertEquals("Waiting to archive. Last try: timeout", OfflinePolicy.queuedLabel(false, "timeout"))
        assertEquals("Waiting to archive", OfflinePolicy.queuedLabel(false, null))
    }

    // ----- NoncePool -----

    private fun pool() = NoncePool(File(tmp.root, "pool.json")) { now }

    /** Server time 1000 s; each nonce is usable for [lifeS] seconds after the merge. */
    private fun batch(vararg n: Pair<String, Double>, lifeS: Double = 100.0) = OfflineNonceBatch(
        n.map { (id, issued) -> ServerNonce(id, issued, 1000.0 + if (id == "short") 10.0 else lifeS, 2000.0) },
        maxOutstanding = 10, useWindowS = 100, uploadWindowS = 1000, serverTime = 1000.0)

    @Test fun takeGivesOldestUsableNonceAndSkipsExpired() {
        val p = pool()
        // Nonces are issued at 20, 10 and 5, and take hands out the lowest usable issue time
        // first.
        p.merge(batch("b" to 20.0, "a" to 10.0, "short" to 5.0))
        now = 10_000 // "short" (the oldest) expires exactly now
        // "short" lives 10 s after the merge at 0 (1010 − 1000 server seconds), so at 10_000 ms it
        // is gone and "a" is the oldest usable.
        assertEquals("a", p.take()?.nonce)
        assertEquals("b", p.take()?.nonce)
        assertNull(p.take())
    }

    @Test fun mergeSkipsSpentHeldAndDuplicateNonces() {
        val p = pool()
        p.merge(batch("a" to 1.0, "b" to 2.0, "c" to 3.0))
        assertEquals("a", p.take()?.nonce)
        // "a" is spent, "b" is held by the caller and "c" arrives twice, so only one "c" is added.
        p.merge(batch("a" to 1.0, "b" to 2.0, "c" to 3.0, "c" to 3.0), held = setOf("b"))
        assertEquals(1, p.usableCount())
        assertEquals("c", p.take()?.nonce)
        assertNull(p.take())
    }

    @Test fun giveBackReturnsUsableNonceAndDropsExpiredOne() {
        val p = pool()
        p.merge(batch("a" to 1.0, "b" to 2.0))
        val a = p.take()!!
        // giveBack returns an unexpired nonce, which the next take hands out again.
        assertTrue(p.giveBack(a))
        assertEquals("a", p.take()?.nonce)
        val b = p.take()!!
        // 100_000 ms is the full 100 s lifetime, so "b" has expired and giveBack refuses it.
        now = 100_000
        assertFalse(p.giveBack(b))
        assertNull(p.take())
    }

    @Test fun spentNonceIsNotReimportedWithinKeepWindowButIsAfter() {
        val p = pool()
        p.merge(batch("a" to 1.0))
        assertNotNull(p.take())
        // A spent id is remembered up to and including SPENT_KEEP_MS; one millisecond later the
        // same id can be merged again.
        now = NoncePool.SPENT_KEEP_MS
        p.merge(batch("a" to 1.0))
        assertEquals(0, p.usableCount())
        now = NoncePool.SPENT_KEEP_MS + 1
        p.merge(batch("a" to 1.0))
        assertEquals("a", p.take()?.nonce)
    }

    @Test fun garbagePoolFileReadsAsEmpty() {
        // A corrupt pool file is read as empty rather than throwing.
        File(tmp.root, "pool.json").writeText("{not json")
        val p = pool()
        assertEquals(0, p.usableCount())
        assertNull(p.take())
    }

    // ----- Outbox -----

    private val outbox by lazy { Outbox(File(tmp.root, "outbox")) { now } }

    /**
     * Each call writes a fresh three-byte file, overwriting any file of the same name.
     */
    private fun media(name: String = "v.mp4") = File(tmp.root, name).apply { writeBytes(byteArrayOf(7, 8, 9)) }

    @Test fun savedItemsArePendingOldestFirst() {
        // now sets the saved time, so the item saved second, at 100, sorts first.
        now = 200; val later = outbox.save(media("p.jpg"), "id-later")
        now = 100; val first = outbox.save(media("raw"), "id-first", attestationJson = """{"captured_at":"t0"}""")
        val items = outbox.pending()
        assertEquals(listOf(first.name, later.name), items.map { it.id })
        val f = items[0]
        assertEquals("id-first", f.identity)
        // A source named "raw" is stored as media.mp4 with type video, while p.jpg gives image;
        // capturedAt is read from captured_at in attestationJson.
        assertEquals("media.mp4", f.video.name)
        assertEquals("video", f.mediaType)
        assertEquals("t0", f.capturedAt)
        assertTrue(f.video.readBytes().contentEquals(byteArrayOf(7, 8, 9)))
        assertEquals(OutboxItem.STATE_PENDING, f.state)
        assertEquals("image", items[1].mediaType)
    }

    @Test fun getRefusesEmptySlashAndDotDotIds() {
        val dir = outbox.save(media(), "id")
        // Readable items reachable only through unsafe ids.
        dir.copyRecursively(File(tmp.root, "outbox/a/b"))
        // A copy of meta.json in the outbox's parent would be reached through "..".
        File(dir, "meta.json").copyTo(File(tmp.root, "meta.json"))
        // The real id still loads, so the nulls below come from refusing the id itself.
        assertEquals("id", outbox.get(dir.name)?.identity)
        assertNull(outbox.get(""))
        assertNull(outbox.get("a/b"))
        assertNull(outbox.get(".."))
        assertNull(outbox.get("item-unknown"))
    }

    @Test fun recordAttemptCountsAndSetsOrClearsErrorAndDelay() {
        outbox.save(media(), "id")
        // now is 0, so a 5_000 ms delay sets retryNotBeforeMs to 5_000; a later call with no error
        // and no delay clears both.
        outbox.recordAttempt(outbox.pending()[0], "busy", 5_000)
        outbox.pending()[0].let {
            assertEquals(1, it.attempts); assertEquals("busy", it.lastError); assertEquals(5_000, it.retryNotBeforeMs)
        }
        outbox.recordAttempt(outbox.pending()[0], null)
        outbox.pending()[0].let {
            assertEquals(2, it.attempts); assertNull(it.lastError); assertEquals(0, it.retryNotBeforeMs)
        }
        // count = false records the error without adding an attempt.
        outbox.recordAttempt(outbox.pending()[0], "offline", count = false)
        assertEquals(2, outbox.pending()[0].attempts)
    }

    @Test fun markFailedThenResetForRetry() {
        outbox.save(media(), "id")
        outbox.recordAttempt(outbox.pending()[0], "busy", 5_000)
        // markFailed adds one more attempt, 1 to 2, keeps the error and clears the delay;
        // resetForRetry then zeroes attempts and clears error and kind.
        outbox.markFailed(outbox.pending()[0], "refused")
        outbox.pending()[0].let {
            assertTrue(it.failed); assertFalse(it.gaveUp)
            assertEquals(OutboxItem.FAILURE_REFUSED, it.failureKind)
            assertEquals(2, it.attempts); assertEquals("refused", it.lastError); assertEquals(0, it.retryNotBeforeMs)
        }
        outbox.resetForRetry(outbox.pending()[0])
        outbox.pending()[0].let {
            assertEquals(OutboxItem.STATE_PENDING, it.state)
            assertEquals(0, it.attempts); assertNull(it.lastError); assertNull(it.failureKind)
        }
    }

    @Test fun pendingSkipsDirsWithoutReadableMeta() {
        outbox.save(media(), "id")
        // A folder without meta.json and one whose meta.json holds only a filename are both
        // skipped.
        File(tmp.root, "outbox/item-half").mkdirs()
        File(tmp.root, "outbox/item-bad").mkdirs()
        File(tmp.root, "outbox/item-bad/meta.json").writeText("{\"filename\":\"media.mp4\"}")
        assertEquals(listOf("id"), outbox.pending().map { it.identity })
    }

    // ----- OutboxUploader -----

    private val stored = mutableListOf<String>()
    /**
     * Identities passed to upload, in call order.
     */
    private val uploads = mutableListOf<String>()
    /**
     * Counts topUp calls.
     */
    private var topUps = 0

    /**
     * Wraps upload to log each identity and backs isStored and store with the stored list, so
     * storing the same entry id twice would show.
     */
    private fun uploader(upload: (OutboxItem) -> UploadOutcome) = OutboxUploader(
        outbox,
        upload = { uploads += it.identity; upload(it) },
        isStored = { it in stored },
        store = { _, r -> stored += r.entryId },
        topUp = { topUps++ },
        clock = { now },
    )

    /**
     * now is bumped before each save, giving items distinct, rising save times in the order given.
     */
    private fun queue(vararg ids: String) = ids.forEach { now++; outbox.save(media(), it) }

    @Test fun archivedItemIsStoredOnceAndDeleted() {
        val up = uploader { UploadOutcome.Archived(ArchiveResult("e1", 1, null)) }
        queue("one")
        // Both items archive to e1; the second finds e1 already stored and is not stored again,
        // yet both leave the outbox.
        assertEquals(listOf("e1"), runBlocking { up.drain() }.archived.map { it.entryId })
        queue("again")
        runBlocking { up.drain() }
        assertEquals(listOf("e1"), stored)
        assertEquals(listOf("one", "again"), uploads)
        assertTrue(outbox.pending().isEmpty())
        // topUp ran once in each of the two drains.
        assertEquals(2, topUps)
    }

    @Test fun withdrawnItemIsDeleted() {
        queue("one")
        val r = runBlocking { uploader { UploadOutcome.Withdrawn }.drain() }
        assertEquals(1, r.withdrawn)
        assertTrue(outbox.pending().isEmpty())
    }

    @Test fun permanentRefusalParksItemAsFailed() {
        queue("one")
        val up = uploader { UploadOutcome.Permanent(413, "") }
        // 413 parks the item as failed with the policy's wording, and the second drain skips it,
        // so upload ran once.
        assertEquals(1, runBlocking { up.drain() }.failed)
        val item = outbox.pending().single()
        assertTrue(item.failed)
        assertEquals("the file is too large for the archive", item.lastError)
        runBlocking { up.drain() }
        assertEquals(1, uploads.size)
    }

    @Test fun transientWithRetryAfterRecordsAttemptAndBacksOff() {
        queue("busy", "ok")
        // The items were saved at 1 and 2 ms; the drain runs at 1_000.
        now = 1_000
        val up = uploader {
            if (it.identity == "busy") UploadOutcome.Transient("archive busy", 503, 30)
            else UploadOutcome.Archived(ArchiveResult("e2", 1, null))
        }
        val r = runBlocking { up.drain() }
        // Retry-After 30 gives retryAfterMs 30_000 and retryNotBeforeMs 1_000 + 30_000 = 31_000,
        // while "ok" still archives in the same pass.
        assertEquals(30_000L, r.retryAfterMs)
        assertEquals(1, r.transientLeft)
        assertEquals("archive busy", r.lastTransientReason)
        assertEquals(listOf("e2"), r.archived.map { it.entryId })
        outbox.pending().single().let {
            assertEquals(1, it.attempts); assertEquals(31_000, it.retryNotBeforeMs); assertEquals("archive busy", it.lastError)
        }
        now = 11_000
        // At 11_000 the busy item is not yet due, so it is not uploaded and the wait left is
        // 31_000 − 11_000 = 20_000.
        assertEquals(20_000L, runBlocking { up.drain() }.retryAfterMs)
        assertEquals(2, uploads.size)
    }

    @Test fun clockSkewReportsTheClockHint() {
        queue("one")
        val r = runBlocking { uploader { UploadOutcome.Transient("sig", 401, clockSkewLikely = true) }.drain() }
        // A likely clock skew replaces the reason with CLOCK_HINT in the report and on the item.
        assertEquals(OfflinePolicy.CLOCK_HINT, r.lastTransientReason)
        assertEquals(OfflinePolicy.CLOCK_HINT, outbox.pending().single().lastError)
    }

    @Test fun givesUpAfterMaxAttempts() {
        queue("one")
        // Leaves the item one short of MAX_ATTEMPTS; the next transient failure reaches the limit
        // and parks it as given up.
        repeat(OfflinePolicy.MAX_ATTEMPTS - 1) { outbox.recordAttempt(outbox.pending()[0], "x") }
        val r = runBlocking { uploader { UploadOutcome.Transient("HTTP 500", 500) }.drain() }
        assertEquals(1, r.failed)
        val item = outbox.pending().single()
        assertTrue(item.gaveUp)
        assertEquals(OutboxItem.FAILURE_GAVE_UP, item.failureKind)
        assertEquals(OfflinePolicy.GAVE_UP_MESSAGE, item.lastError)
    }

    @Test fun networkDownStopsThePassWithoutCountingOrGivingUp() {
        queue("first", "second")
        repeat(OfflinePolicy.MAX_ATTEMPTS - 1) { outbox.recordAttempt(outbox.pending()[0], "x") }
        // A network-level failure ends the pass at the first item: the second is never tried, both
        // count as left, no attempt is counted and topUp is not called.
        val r = runBlocking { uploader { UploadOutcome.Transient("offline", network = true) }.drain() }
        assertTrue(r.networkDown)
        assertEquals(2, r.transientLeft)
        assertEquals(listOf("first"), uploads)
        assertEquals(0, topUps)
        val first = outbox.pending()[0]
        assertFalse(first.failed)
        assertEquals(OfflinePolicy.MAX_ATTEMPTS - 1, first.attempts)
    }

    @Test fun itemWithMissingVideoIsDroppedWithoutUpload() {
        queue("one")
        // Deleting the media leaves an item with nothing to send.
        outbox.pending()[0].video.delete()
        val r = runBlocking { uploader { UploadOutcome.Withdrawn }.drain() }
        assertTrue(uploads.isEmpty())
        assertTrue(outbox.pending().isEmpty())
        // The item is dropped without being counted anywhere, so the report equals an empty
        // DrainReport.
        assertEquals(DrainReport(), r)
    }

    @Test fun rowActionsAreBusyDuringADrain() {
        queue("one")
        val id = outbox.pending()[0].id
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // upload signals that the drain is inside it, blocks until released or 5 s pass, then
        // reports a transient failure.
        val up = uploader { entered.countDown(); release.await(5, TimeUnit.SECONDS); UploadOutcome.Transient("later", 500) }
        val t = thread { runBlocking { up.drain() } }
        try {
            // Waiting for entered makes sure the row actions are asked while the drain holds the
            // item.
            assertTrue(entered.await(5, TimeUnit.SECONDS))
            assertEquals(DeleteResult.BUSY, up.retryQueued(id))
            assertEquals(DeleteResult.BUSY, up.deleteQueued(id))
        } finally {
            // Releasing in finally lets the drain thread end even if an assertion failed.
            release.countDown(); t.join(5_000)
        }
        // The transient result leaves the item in the outbox.
        assertNotNull(outbox.get(id))
    }

    @Test fun rowActionsOnIdleQueue() {
        queue("one")
        val item = outbox.pending()[0]
        outbox.markFailed(item, "refused")
        val up = uploader { UploadOutcome.Withdrawn }
        // An unknown id gives GONE for both actions.
        assertEquals(DeleteResult.GONE, up.retryQueued("item-unknown"))
        assertEquals(DeleteResult.GONE, up.deleteQueued("item-unknown"))
        // Retrying the failed item returns DELETED and clears its failed flag; deleting it then
        // removes it from the outbox.
        assertEquals(DeleteResult.DELETED, up.retryQueued(item.id))
        assertFalse(outbox.get(item.id)!!.failed)
        assertEquals(DeleteResult.DELETED, up.deleteQueued(item.id))
        assertNull(outbox.get(item.id))
    }
}
