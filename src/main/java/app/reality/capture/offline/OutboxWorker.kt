package app.reality.capture.offline

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Drains the [app.reality.capture.outbox.Outbox] through WorkManager.
 *
 * Each run makes sure the device is enrolled, asks the uploader to drain the
 * outbox and then reports success or retry, or schedules a delayed re-kick when
 * the uploader asks for one.
 */
class OutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Runs on IO because the outbox store and the drain may block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = AppServices.get(applicationContext)
        val report = try {
            // Enrollment check/retry before draining; the network may not have
            // been available earlier.
            app.ensureEnrolled()
            app.uploader.drain()
        } catch (ce: CancellationException) {
            throw ce // never swallow structured-concurrency cancellation
        } catch (t: Throwable) {
            // A crash in the drain must not wedge the pipeline: log it and retry.
            Log.w(TAG, "outbox run crashed; will retry", t)
            // Best-effort: record a failed attempt on every pending, not yet failed
            // item so a record that keeps crashing the drain is aged out.
            try {
                // Items already marked failed are skipped, so each crash adds one attempt only to
                // items still in play.
                for (item in app.outbox.pending().filter { !it.failed }) {
                    app.outbox.recordAttempt(item, "internal error (${t.javaClass.simpleName})")
                }
            } catch (ae: Throwable) {
                // The store itself is unavailable; nothing to age, just retry.
            }
            app.notifyChanged() // surface any progress this run made before crashing
            return@withContext Result.retry()
        }

        Log.i(
            TAG,
            "outbox run: archived=${report.archived.size} withdrawn=${report.withdrawn} " +
                "failed=${report.failed} left=${report.transientLeft} " +
                "network=${!report.networkDown} retryAfterMs=${report.retryAfterMs}",
        )
        // When the uploader wants a retry after a known delay and the network is
        // up, schedule a delayed re-kick instead of relying on WorkManager backoff.
        val retryAfterMs = report.retryAfterMs
        // Return success here so WorkManager's backoff does not schedule another run alongside the
        // delayed kick, which already covers the retry.
        return@withContext if (report.shouldRetry && retryAfterMs != null && !report.networkDown) {
            kick(applicationContext, retryAfterMs)
            Result.success()
        } else if (report.shouldRetry) {
            // Retryable failure: WorkManager's backoff spaces the attempts out.
            Result.retry()
        } else {
            // Nothing retryable remains.
            Result.success()
        }
    }

    companion object {
        const val UNIQUE_NAME = "outbox-upload"
        private const val TAG = "OutboxWorker"

        /**
         * (Re)schedule the drain as unique work that needs a connected network,
         * optionally after an initial delay. If a drain is currently running the
         * new request uses `APPEND_OR_REPLACE`, otherwise `REPLACE`.
         */
        fun kick(context: Context, initialDelayMs: Long = 0L) {
            try {
                val workManager = WorkManager.getInstance(context)
                // Check whether a drain is running right now.
                val hasActiveDrain = try {
                    // get() blocks until the query completes; callers in this file reach it from
                    // the Dispatchers.IO context of doWork.
                    workManager.getWorkInfosForUniqueWork(UNIQUE_NAME).get()
                        .any { it.state == WorkInfo.State.RUNNING }
                } catch (t: Throwable) {
                    false // never let the liveness probe block the reschedule
                }
                // With exponential backoff from 30 s, retries are spaced at roughly 30 s, 60 s,
                // 120 s and so on, and each one still waits for a connected network.
                val builder = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                // A zero or negative delay leaves the request eligible as soon as the network
                // constraint is met.
                if (initialDelayMs > 0) {
                    builder.setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
                }
                // From inside a running drain the probe sees this run as RUNNING, so
                // APPEND_OR_REPLACE queues the new request after it instead of cancelling the
                // current run, which REPLACE would do.
                workManager.enqueueUniqueWork(
                    UNIQUE_NAME,
                    if (hasActiveDrain) ExistingWorkPolicy.APPEND_OR_REPLACE
                    else ExistingWorkPolicy.REPLACE,
                    builder.build(),
                )
            } catch (t: Throwable) {
                // Scheduling a drain is best-effort; never let it abort the caller.
                Log.w(TAG, "could not schedule the outbox upload", t)
            }
        }
    }
}
