package app.reality.capture.offline

import app.reality.capture.net.ArchiveResult
import app.reality.capture.net.UploadOutcome
import app.reality.capture.outbox.Outbox
import app.reality.capture.outbox.OutboxItem
import kotlin.math.min
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The capture outbox's upload worker. Drains the queued captures one by one,
 * deciding per outcome whether an item is archived, deleted, parked as failed
 * or backed off for a later retry.
 */
class OutboxUploader(
    private val outbox: Outbox,
    /** Upload one entry over the network. */
    private val upload: (OutboxItem) -> UploadOutcome,
    /** True when an entry with this id is already stored locally. */
    private val isStored: (String) -> Boolean,
    /** Keep a local copy of the archived media. Runs before the item is deleted. */
    private val store: (OutboxItem, ArchiveResult) -> Unit,
    /** Run when the drain did not find the network down: keeps the offline capture pool topped up. */
    private val topUp: () -> Unit = {},
    /** Told after every state change. */
    private val onChange: () -> Unit = {},
    private val log: (String, Throwable?) -> Unit = { _, _ -> },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Serialises drains with the row actions. Drains wait for it, while row actions only try it
    // and report BUSY.
    private val mutex = Mutex()

    /** A drain is in flight. */
    val busy: Boolean get() = mutex.isLocked

    /**
     * Outcome of a user action on a queued row ([retryQueued] / [deleteQueued]).
     *
     * - [DELETED]: the state changed, so the UI should re-read the queue.
     * - [GONE]: no queued item has that id any more.
     * - [BUSY]: a drain holds the queue; touching it would race the drain.
     */
    enum class DeleteResult { DELETED, GONE, BUSY }

    /** Drain the outbox, waiting for a drain already in flight to finish first. */
    suspend fun drain(): DrainReport {
        // The lock is released before topping up, so a slow top-up never holds off retry or
        // delete. A top-up failure is only logged and never changes the report.
        val report = mutex.withLock { drainLocked() }
        // Only worth refilling the offline pool when the network was reachable.
        if (!report.networkDown) {
            try {
                topUp()
            } catch (e: Throwable) { log("offline pool top-up failed", e) }
        }
        return report
    }

    /** Put [id] back in the uploadable set via [Outbox.resetForRetry]. */
    fun retryQueued(id: String): DeleteResult {
        // tryLock never suspends, so these plain functions return at once instead of waiting out a
        // drain.
        if (!mutex.tryLock()) return DeleteResult.BUSY
        try {
            val item = outbox.get(id) ?: return DeleteResult.GONE
            outbox.resetForRetry(item)
        } finally {
            mutex.unlock()
        }
        // Runs after unlocking, so a listener that calls back into this class is not refused as
        // BUSY.
        onChange()
        return DeleteResult.DELETED
    }

    /** Delete the queued item through [Outbox.delete]. */
    fun deleteQueued(id: String): DeleteResult {
        if (!mutex.tryLock()) return DeleteResult.BUSY
        try {
            val item = outbox.get(id) ?: return DeleteResult.GONE
            outbox.delete(item)
        } finally {
            mutex.unlock()
        }
        onChange()
        return DeleteResult.DELETED
    }

    private fun drainLocked(): DrainReport {
        val archived = mutableListOf<ArchiveResult>()
        var failed = 0
        var withdrawn = 0
        var waiting = 0
        var networkDown = false
        var reason: String? = null
        var retryAfterMs: Long? = null

        fun noteWait(waitMs: Long) {
            // Keeps the smallest wait seen this drain. Waits of 30000 and 5000 give 5000.
            retryAfterMs = min(retryAfterMs ?: waitMs, waitMs)
        }

        // `done` makes each item be tried at most once per drain, so a stuck item
        // never blocks the ones behind it.
        val done = mutableSetOf<String>()
        while (true) {
            // The queue is re-read each pass because the loop deletes and changes items. Failed
            // items are never picked.
            val item = outbox.pending().firstOrNull { !it.failed && it.id !in done } ?: break
            done.add(item.id)
            val waitMs = item.retryNotBeforeMs - clock()
            if (waitMs > 0) { waiting++; noteWait(waitMs); continue }

            // An item deleted for a missing video is counted in no tally.
            if (!item.video.exists()) {
                // The capture's video is gone. Nothing to upload and no reason to retry.
                outbox.delete(item)
                onChange()
                continue
            }

            when (val outcome = upload(item)) {
                is UploadOutcome.Archived -> {
                    val result = outcome.result
                    // Keep our copy of the archived media before the item goes,
                    // unless one is already stored.
                    if (!isStored(result.entryId)) {
                        try {
                            store(item, result)
                        } catch (e: Throwable) {
                            // The archive has the video. A failed local copy must not
                            // turn a successful archive into a retried upload.
                            log("archived ${result.entryId} but could not keep a local copy", e)
                        }
                    }
                    outbox.delete(item)
                    archived.add(result)
                    onChange()
                }
                // The call was withdrawn: there is nothing to archive, so the
                // item is simply done.
                UploadOutcome.Withdrawn -> { outbox.delete(item); withdrawn++; onChange() }
                // The next attempt would get the same answer, so park the item as failed.
                is UploadOutcome.Permanent -> {
                    // Even if marking fails, the item is counted as failed and is not tried again
                    // this drain.
                    try { outbox.markFailed(item, OfflinePolicy.permanentReason(outcome.code, outcome.message)) }
                    catch (e: Throwable) { log("could not mark ${item.id} failed", e) }
                    failed++
                    onChange()
                }
                is UploadOutcome.Transient -> {
                    // The report carries only the last transient reason.
                    reason = if (outcome.clockSkewLikely) OfflinePolicy.CLOCK_HINT else outcome.reason
                    // Network failures never give up; other transient failures stop
                    // after MAX_ATTEMPTS.
                    val giveUp = !outcome.network && item.attempts + 1 >= OfflinePolicy.MAX_ATTEMPTS
                    if (giveUp) {
                        // Park it with a plain-English reason instead of retrying forever.
                        try {
                            outbox.markFailed(item, OfflinePolicy.GAVE_UP_MESSAGE, "gave_up")
                        } catch (e: Throwable) { log("could not mark ${item.id} given up", e) }
                        failed++
                        log("gave up on ${item.id} after ${item.attempts + 1} attempts: " +
                            reason, null)
                        onChange()
                    } else {
                        // Retry-After in seconds becomes an absolute time: 30 at clock 1000 gives
                        // 31000. Null, zero or negative gives null.
                        val notBeforeMs = outcome.retryAfterS?.takeIf { it > 0 }?.let { clock() + it * 1000 }
                        try { outbox.recordAttempt(item, reason, notBeforeMs, !outcome.network) }
                        catch (e: Throwable) { log("could not record attempt on ${item.id}", e) }
                        // Converts back to a wait that is relative to now, for the report's
                        // earliest retry.
                        if (notBeforeMs != null) noteWait(notBeforeMs - clock())
                        waiting++
                        onChange()
                        log("upload of ${item.id} will be retried: $reason", null)
                        if (outcome.network) {
                            // A dead network cannot recover by hammering it: stop with
                            // whatever is left queued counted as waiting.
                            waiting += outbox.pending().count { !it.failed && it.id !in done }
                            networkDown = true
                            break
                        }
                    }
                }
            }
        }

        return DrainReport(archived, withdrawn, failed, waiting, networkDown, reason, retryAfterMs)
    }
}
