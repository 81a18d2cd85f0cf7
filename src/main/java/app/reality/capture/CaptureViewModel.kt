package app.reality.capture

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.reality.capture.crypto.AttestationBuilder
import app.reality.capture.crypto.AttestationSigner
import app.reality.capture.net.ArchiveClient
import app.reality.capture.net.ArchiveResult
import app.reality.capture.net.Challenge
import app.reality.capture.net.HttpStatusException
import app.reality.capture.offline.AppServices
import app.reality.capture.offline.DrainReport
import app.reality.capture.offline.OfflinePolicy
import app.reality.capture.offline.OutboxUploader
import app.reality.capture.offline.OutboxWorker
import app.reality.capture.offline.PooledNonce
import app.reality.capture.offline.hasNetwork
import app.reality.capture.outbox.Outbox
import app.reality.capture.outbox.OutboxItem
import app.reality.capture.store.CaptureRecord
import app.reality.capture.store.CaptureStore
import app.reality.capture.store.IdentityStore
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "Capture"
/**
 * Debounce for identity saves, in milliseconds (0.4 s).
 */
private const val IDENTITY_SAVE_DEBOUNCE_MS = 400L

/**
 * Drives capture -> archive -> gallery. Identity is a free text field; the
 * phone's attestation travels with the upload; finished captures are kept
 * locally and shown in an in-app gallery.
 */
class CaptureViewModel(app: Application) : AndroidViewModel(app) {

    // --- capture flow ---
    var state: UiState by mutableStateOf<UiState>(UiState.Idle)
        private set
    var identity: String by mutableStateOf("")
        private set

    // --- gallery ---
    var screen: Screen by mutableStateOf(Screen.CAMERA)
        private set

    /** Entry id of the capture showing its detail screen, when any. */
    var selectedEntryId: String? by mutableStateOf(null)
        private set

    @Volatile
    private var identityEdited = false
    private var identitySave: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun registerNetworkCallback() {
        val cm = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            @Volatile
            private var validated = false

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                val now = caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                )
                // Fire only on the transition to validated. onCapabilitiesChanged repeats for the
                // same network, so without this edge check every capability update would top up
                // the pool and kick the worker again.
                if (now && !validated) onNetworkBack()
                validated = now
            }

            override fun onLost(network: Network) {
                // Clear the flag on loss so the next validated network counts as a return.
                validated = false
            }
        }
        try {
            // If registration throws, networkCallback stays null and onCleared has nothing to
            // unregister.
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (t: Throwable) {
            Log.w(TAG, "could not watch connectivity", t)
        }
    }

    private fun onNetworkBack() {
        viewModelScope.launch(Dispatchers.IO) {
            if (services.ensureEnrolled()) services.topUpPool(false)
            val hasWaiting = try {
                // Failed items do not trigger the worker. An unreadable outbox counts as having
                // nothing waiting.
                outbox.pending().any { !it.failed }
            } catch (t: Throwable) {
                false
            }
            if (hasWaiting) {
                OutboxWorker.kick(getApplication())
            }
        }
    }

    override fun onCleared() {
        networkCallback?.let {
            try {
                getApplication<Application>()
                    .getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(it)
            } catch (_: Throwable) {
                // best effort: nothing more to do if unregistering fails
            }
        }
        networkCallback = null
        super.onCleared()
    }

    fun updateIdentity(value: String) {
        // Marks that the user typed, so flushIdentity has something to write. Without an edit it
        // writes nothing back.
        identityEdited = true
        identity = value
        // Debounce: each keystroke cancels the pending save, so only a value left unchanged for
        // 400 ms is written. Typing "abc" quickly saves "abc" once.
        identitySave?.cancel()
        identitySave = viewModelScope.launch {
            delay(IDENTITY_SAVE_DEBOUNCE_MS)
            persistIdentity(value)
        }
    }

    fun flushIdentity() {
        if (!identityEdited) return
        identitySave?.cancel()
        identitySave = null
        // Take the value now, so a later edit cannot change what this save writes.
        val v = identity
        viewModelScope.launch { persistIdentity(v) }
    }

    private suspend fun persistIdentity(v: String) {
        withContext(Dispatchers.IO) {
            try {
                identityStore.save(v)
            } catch (t: Throwable) {
                Log.w(TAG, "could not save identity", t)
            }
        }
    }
    private val identityStore = IdentityStore(File(app.filesDir, "identity.json"))
    var captures: List<CaptureRecord> by mutableStateOf(emptyList())
        private set
    /** Bytes used by the kept captures and the queued videos. */
    var storageBytes: Long by mutableStateOf(0L)
        private set

    /** The clip being archived and its media type; cleared by reset(). */
    var lastReviewed: Pair<File, String>? by mutableStateOf(null)
        private set

    /** Process-wide service locator. */
    internal val services = AppServices.get(app)

    internal val client: ArchiveClient get() = services.archiveClient()

    /** Captures waiting to be archived. */
    internal val outbox: Outbox = services.outbox

    internal val captureStore: CaptureStore = services.captureStore

    /** Number of outbox items that have not failed. */
    var pendingCount: Int by mutableStateOf(0)
        private set

    /** Everything in the outbox. */
    var queued: List<OutboxItem> by mutableStateOf(emptyList())
        private set

    /** Outbox id of the capture showing its queued detail screen, when any. */
    var selectedQueuedId: String? by mutableStateOf(null)
        private set

    /** Label shown while uploading ("saving…"/"archiving…"). */
    var busyLabel: String by mutableStateOf("archiving…")
        private set

    /** One-off notice shown to the user. */
    var notice: String? by mutableStateOf(null)
        internal set

    /** True while a two-place delete is in flight – one at a time. */
    var deleting: Boolean by mutableStateOf(false)
        internal set

    /**
     * Kotlin runs initializers and init blocks in source order. This block runs after
     * identityStore, services, outbox and captureStore are set, but before pendingChallenge,
     * preparing and lastAttestationJson are. It must not read those.
     */
    init {
        // Restore the saved identity unless the user already typed one.
        viewModelScope.launch(Dispatchers.IO) {
            val saved = identityStore.load()
            // Applied only if the field is still empty, so a value typed before the load finished
            // wins.
            if (saved.isNotEmpty() && identity.isEmpty()) {
                identity = saved
            }
        }
        // If a previous run left captures in the outbox, hand them to the
        // background worker now; the network callback does so again whenever
        // connectivity returns.
        viewModelScope.launch(Dispatchers.IO) {
            if (services.ensureEnrolled()) services.topUpPool(true)
            val hasWaiting = try {
                outbox.pending().any { !it.failed }
            } catch (t: Throwable) {
                false
            }
            if (hasWaiting) {
                OutboxWorker.kick(getApplication())
            }
        }
        // Refresh whenever the shared services report a change.
        viewModelScope.launch {
            // Collects for as long as viewModelScope lives.
            services.changes.collect(RefreshCollector(this@CaptureViewModel))
        }
        // Registered last, because the callback reaches services and outbox.
        registerNetworkCallback()
    }

    fun refreshPending() {
        viewModelScope.launch {
            val items = withContext(Dispatchers.IO) { readQueue() }
            queued = items
            // queued lists every item; pendingCount leaves out failed ones.
            pendingCount = items.count { !it.failed }
        }
    }

    /** Read the shared outbox without throwing. */
    internal fun readQueue(): List<OutboxItem> =
        try {
            outbox.pending()
        } catch (t: Throwable) {
            Log.w(TAG, "could not read the outbox", t)
            emptyList()
        }

    // In-flight challenge for the recording we just armed.
    private var pendingChallenge: Challenge? = null

    /**
     * Set only when this capture runs on a pooled offline nonce; handed back
     * to the pool if the capture is discarded.
     */
    private var pendingOffline: PooledNonce? = null

    // True while a capture is being prepared; a second tap is ignored.
    private var preparing = false

    /** Fetch a challenge, then start capture. Offline → use a pooled offline nonce. */
    fun prepareCapture(onReady: () -> Unit) {
        // Ignore repeat taps. The finally below clears the flag even when preparation throws or is
        // cancelled.
        if (preparing) return
        preparing = true
        viewModelScope.launch {
            try {
                prepareCaptureInner(onReady)
            } finally {
                preparing = false
            }
        }
    }

    private suspend fun prepareCaptureInner(onReady: () -> Unit) {
        // Without any network the capture runs offline. A failed challenge
        // fetch falls back to offline only when OfflinePolicy judges the error
        // an offline failure; any other failure stays a visible failure.
        if (!hasNetwork(getApplication<Application>())) {
            startOffline(onReady)
            return
        }
        try {
            val c = withContext(Dispatchers.IO) { client.fetchChallenge() }
            pendingChallenge = c
            // archiveReviewed picks its path from pendingOffline, so an online capture must clear
            // it. Otherwise a stale pooled nonce would route this capture offline.
            pendingOffline = null
            state = UiState.Recording
            onReady()
        } catch (e: Exception) {
            // Only errors that OfflinePolicy classes as offline fall back to the pool. Anything
            // else shows Failed.
            if (OfflinePolicy.isOfflineFailure(e)) {
                startOffline(onReady)
            } else {
                state = UiState.Failed(
                    "Can't reach Veritrail right now, so your capture can't be " +
                        "verified yet.",
                )
            }
        }
    }

    /**
     * No network: take a nonce from the offline pool and arm the recording
     * with a locally made session id.
     */
    private suspend fun startOffline(onReady: () -> Unit) {
        val nonce = withContext(Dispatchers.IO) {
            try {
                // A null result means the pool had no nonce. A read error is treated the same way.
                services.noncePool.take()
            } catch (t: Throwable) {
                Log.w(TAG, "could not read the offline pool", t)
                null
            }
        }
        if (nonce == null) {
            // Pool empty or unreadable: nothing to attest with.
            state = UiState.Failed(
                "You're offline, and this phone has no offline captures ready. " +
                    "Connect to the internet once and Veritrail will prepare some. " +
                    "After that you can capture offline for up to 3 days.",
            )
            return
        }
        // The session id is a random UUID with its four hyphens removed: 36 characters become 32
        // hex digits.
        pendingChallenge =
            Challenge(
                UUID.randomUUID().toString().replace("-", ""),
                nonce.nonce,
                0,
            )
        pendingOffline = nonce
        state = UiState.Recording
        onReady()
    }

    fun onRecorded(video: File) {
        // Only a .jpg extension, in any case, counts as an image. Every other extension is treated
        // as video.
        val mediaType = if (video.extension.equals("jpg", true)) "image" else "video"
        // Truncated to whole seconds, so Instant.toString gives ISO-8601 UTC with no fraction. The
        // same string goes into the attestation and the stored record.
        val capturedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        state = UiState.Reviewing(video, mediaType, capturedAt)
    }

    /** Delete the reviewed file and hand an unused offline nonce back to the pool. */
    fun discardReviewed() {
        val r = state as? UiState.Reviewing ?: return
        r.file.delete()
        // The pooled nonce was never used, so it is handed back. An online challenge is simply
        // dropped.
        pendingOffline?.let { o ->
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    services.noncePool.giveBack(o)
                } catch (t: Throwable) {
                    Log.w(TAG, "could not return the offline challenge", t)
                }
            }
        }
        pendingChallenge = null
        pendingOffline = null
        lastReviewed = null
        state = UiState.Idle
    }

    /** Upload the reviewed clip: archive now if possible, otherwise queue. */
    fun archiveReviewed() {
        val r = state as? UiState.Reviewing ?: return
        val (file, mediaType, capturedAt) = r
        // Set before branching, so both the offline and the online path show the clip.
        lastReviewed = file to mediaType
        // The path follows how the capture was armed, not the connectivity right now.
        if (pendingOffline != null) {
            archiveOffline(file, mediaType, capturedAt)
            return
        }
        busyLabel = "archiving…"
        state = UiState.Uploading
        // Read now because uploadPipeline clears pendingChallenge. The queue path still needs the
        // nonce.
        val nonce = pendingChallenge?.nonce
        viewModelScope.launch {
            val result = try {
                withContext(Dispatchers.IO) {
                    uploadPipeline(file, capturedAt)
                }
            } catch (e: Exception) {
                // The upload failed: keep the capture in the outbox.
                state = queueToOutbox(file, mediaType, capturedAt, nonce, e)
                return@launch
            }
            // The upload succeeded; the attestation is no longer needed.
            lastAttestationJson = null
            // This is a child of the launch and runs alongside the local save. Cancellation is
            // rethrown, so it still ends with viewModelScope.
            launch(Dispatchers.IO) {
                try {
                    services.topUpPool(false)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    // Pool top-up must not fail the already successful upload.
                    Log.w(TAG, "archived ${result.entryId} but post-archive work failed", t)
                }
            }
            // Keep a local copy but never let local storage turn the confirmed
            // upload into a false failure.
            val stored = try {
                withContext(Dispatchers.IO, ArchiveStore(this@CaptureViewModel, file, result, capturedAt, mediaType))
            } catch (e: Exception) {
                Log.w(TAG, "archived ${result.entryId} but could not keep a local copy", e)
                null
            }
            refreshCaptures()
            // Prefer the stored copy and fall back to the recorded file. takeIf yields null when
            // that file no longer exists, so Done never points at a missing file.
            val finalFile = (stored ?: file).takeIf { it.exists() }
            state = UiState.Done(result, verifyEntryUrl("https://verify.veritrail.example", result.entryId), finalFile)
        }
    }

    /**
     * Offline: save the capture with the pooled nonce it used into the outbox.
     */
    private fun archiveOffline(
        video: File,
        mediaType: String,
        capturedAt: String,
    ) {
        val challenge = pendingChallenge
        // The pooled nonce is spent by this save. Clearing here means a later discard cannot hand
        // it back.
        pendingChallenge = null
        pendingOffline = null
        busyLabel = "saving…"
        state = UiState.Uploading
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO, OfflineSaver(challenge, this@CaptureViewModel, video, mediaType, capturedAt))
            lastReviewed = null
            if (saved) {
                withContext(Dispatchers.IO, ArchiveOfflineKick(this@CaptureViewModel))
                refreshPending()
                state = UiState.Queued(mediaType)
            } else {
                state = UiState.Failed(
                    "This phone couldn't save the capture, so nothing was kept. " +
                    "Check the free storage and try again.",
                )
            }
        }
    }

    /**
     * Upload failed: queue the capture in the outbox and describe the outcome.
     */
    private suspend fun queueToOutbox(
        video: File,
        mediaType: String,
        capturedAt: String,
        nonce: String?,
        cause: Exception,
    ): UiState {
        // A permanent refusal is reported with its HTTP code; transient causes
        // stay on the automatic retry.
        val refusedCode =
            (cause as? HttpStatusException)
                ?.let { if (ArchiveClient.isPermanentRefusal(it.code, it.body)) it.code else null }
        val queued = withContext(Dispatchers.IO) {
            queueToOutboxQueued(video, nonce, mediaType, capturedAt, refusedCode, cause)
        }
        // Cleared whether or not queuing worked, so the next upload cannot reuse this attestation.
        lastAttestationJson = null
        refreshPending()
        Log.w(TAG, "archive failed", cause)
        return when {
            // The queue failure is checked first: if nothing was saved, the refusal wording would
            // be wrong.
            !queued -> UiState.Failed(cause.message ?: cause.toString())
            refusedCode != null -> UiState.Failed(
                "The archive refused this capture (error $refusedCode). " +
                    "It is kept in Your captures, where you can delete it.",
            )
            else -> UiState.Failed(
                "Couldn't reach Veritrail just now. The capture is saved on this " +
                    "phone and will be archived automatically when the connection is back.",
            )
        }
    }

    fun onRecordingFailed(message: String) {
        state = UiState.Failed("Recording failed: $message")
    }

    fun retryPending() {
        lastReviewed = null
        busyLabel = "archiving…"
        state = UiState.Uploading
        viewModelScope.launch {
            // A drain that throws yields null, which is handled like a report asking for a retry.
            val report: DrainReport? = withContext(Dispatchers.IO) {
                try {
                    services.uploader.drain()
                } catch (e: Exception) {
                    Log.w(TAG, "could not drain the outbox", e)
                    null
                }
            }
            refreshCaptures()
            // When several captures were archived, only the last one is shown as Done.
            val result = report?.archived?.lastOrNull()
            when {
                result != null ->
                    state = UiState.Done(result, verifyEntryUrl("https://verify.veritrail.example", result.entryId))
                // The null check comes first, so report is known non-null on the failed branch
                // below.
                report == null || report.shouldRetry -> {
                    withContext(Dispatchers.IO) { OutboxWorker.kick(getApplication()) }
                    state = UiState.Failed(
                        "Still couldn't reach Veritrail. Your captures stay saved on " +
                            "this phone and will be archived automatically when the " +
                            "connection is back.",
                    )
                }
                report.failed > 0 ->
                    state = UiState.Failed(
                        "The archive refused ${report.failed} capture(s). " +
                            "Open Your captures to see why.",
                    )
                else -> state = UiState.Idle
            }
        }
    }

    fun refreshCaptures() {
        viewModelScope.launch {
            val (items, pending) = withContext(Dispatchers.IO) {
                // Walk + parse off the main thread.
                refreshCapturesPair()
            }
            captures = items
            queued = pending
            pendingCount = pending.count { !it.failed }
            // The total is the kept captures plus the queued videos. For example, 3 MB + 1 MB kept
            // and a 2 MB queued video give 6 MB. File.length is 0 for a missing file.
            storageBytes = items.sumOf { it.sizeBytes } + pending.sumOf { it.video.length() }
        }
    }

    fun deleteCapture(entryId: String) {
        // Leave the detail screen first, so it never shows an entry being removed.
        if (selectedEntryId == entryId) {
            selectedEntryId = null
            screen = Screen.GALLERY
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { captureStore.delete(entryId) }
            refreshCaptures()
        }
    }

    /**
     * The two-place delete: archive first, this phone only on its success.
     * [cannotProveNote] is the notice shown when the archive says this phone is not the owner.
     */
    fun deleteCaptureEverywhere(entryId: String, cannotProveNote: String) {
        // Only one two-place delete runs at a time. Later taps are ignored until the finally
        // clears the flag.
        if (deleting) return
        deleting = true
        notice = null
        // The archive is deleted first; EverywhereDeleter clears deleting on every path.
        viewModelScope.launch(block = EverywhereDeleter(entryId, this, cannotProveNote))
    }

    fun dismissNotice() {
        notice = null
    }

    fun openGallery() {
        // A notice about an earlier capture must not follow the user around the app.
        notice = null
        refreshCaptures()
        screen = Screen.GALLERY
    }

    fun openHowItWorks() {
        notice = null
        screen = Screen.HOW_IT_WORKS
    }

    fun openDetail(entryId: String) {
        notice = null
        selectedEntryId = entryId
        screen = Screen.DETAIL
    }

    fun openQueued(id: String) {
        notice = null
        selectedQueuedId = id
        screen = Screen.QUEUED_DETAIL
    }

    fun backToGallery() {
        notice = null
        selectedEntryId = null
        selectedQueuedId = null
        screen = Screen.GALLERY
    }

    fun backToCamera() {
        notice = null
        selectedEntryId = null
        selectedQueuedId = null
        screen = Screen.CAMERA
    }

    /**
     * Send one queued capture to the archive again. While uploads are running
     * the request is refused and the user is told so.
     */
    fun retryQueued(id: String) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { retryQueuedResult(id) }
            // Every result other than BUSY gets the same notice.
            notice = if (result == OutboxUploader.DeleteResult.BUSY) {
                "Uploads are running right now. Try again in a moment."
            } else {
                "It will be archived automatically when this phone is online."
            }
            refreshCaptures()
        }
    }

    /**
     * Remove a queued capture from this phone. Never while it is being archived.
     */
    fun deleteQueued(id: String) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO, QueuedDeleter(this@CaptureViewModel, id))
            if (result == OutboxUploader.DeleteResult.BUSY) {
                notice = "This capture is being archived right now. Try again in a moment."
            } else {
                backToGallery()
            }
            refreshCaptures()
        }
    }

    internal fun effectiveIdentity(): String = identity

    internal fun uploadPipeline(video: File, capturedAt: String): ArchiveResult {
        val challenge = pendingChallenge ?: error("no challenge, record again")
        // A challenge is used once. After this, a retry needs a fresh recording.
        pendingChallenge = null
        val attestation = buildAttestation(video, capturedAt, challenge)
        lastAttestationJson = attestation
        return client.upload(video, effectiveIdentity(), attestation, null)
    }

    // Attestation of the upload in flight; a failed upload is queued with it.
    internal var lastAttestationJson: String? = null

    internal fun buildAttestation(
        video: File,
        capturedAt: String,
        challenge: Challenge,
    ): String {
        // A key is generated per nonce, and the finally deletes it even if hashing or signing
        // throws.
        val pub = AttestationSigner.generate(challenge.nonce)
        return try {
            // The whole file is read into memory. Each byte, negative ones included, becomes two
            // lowercase hex digits: 32 bytes give 64 characters, and 0x0a gives "0a".
            val videoHash = MessageDigest.getInstance("SHA-256")
                .digest(video.readBytes())
                .joinToString("") { "%02x".format(it) }
            AttestationBuilder.build(
                challenge.sessionId,
                challenge.nonce,
                videoHash,
                Build.MODEL,
                pub,
                capturedAt,
                { msg -> AttestationSigner.sign(pub.alias, msg) },
            )
        } finally {
            // The signing key is single-use.
            AttestationSigner.delete(pub.alias)
        }
    }

    fun reset() {
        lastReviewed = null
        state = UiState.Idle
    }

}
