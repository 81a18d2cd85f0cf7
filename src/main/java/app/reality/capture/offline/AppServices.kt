package app.reality.capture.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.reality.capture.R
import app.reality.capture.crypto.AttestationSigner
import app.reality.capture.enroll.DeviceEnrollment
import app.reality.capture.enroll.EnrolledDevice
import app.reality.capture.net.ArchiveClient
import app.reality.capture.net.DeviceAuth
import app.reality.capture.outbox.Outbox
import app.reality.capture.store.CaptureStore
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The process-wide services that the screens and [OutboxWorker] share: the archive client, the
 * outbox, the capture store, the offline nonce pool and the uploader that drains the outbox.
 * Everything lives under filesDir; the archive address is the `archive_base_url` setting.
 */
class AppServices private constructor(private val app: Context) {
    private val baseUrl = app.getString(R.string.archive_base_url)

    /** Unsigned client: enrolment, and the bearer fallback before this phone is enrolled. */
    private val bareClient = ArchiveClient(baseUrl)
    private val enrollment = DeviceEnrollment(File(app.filesDir, "enrollment.json"), bareClient)

    /** The enrolled device and its device-signed client, once [ensureEnrolled] succeeded. */
    @Volatile
    private var signed: Pair<EnrolledDevice, ArchiveClient>? = null

    val outbox = Outbox(File(app.filesDir, "outbox"))
    val captureStore = CaptureStore(File(app.filesDir, "captures"))
    val noncePool = NoncePool(File(app.filesDir, "nonce-pool.json"))

    private val changeCount = MutableStateFlow(0L)

    /** Emits after every change the uploader makes to the outbox or the capture store. */
    val changes: Flow<Long> = changeCount

    val uploader = OutboxUploader(
        outbox = outbox,
        upload = { archiveClient().uploadOutcome(it.video, it.identity, it.attestationJson, it.calibMeta) },
        isStored = { captureStore.get(it) != null },
        store = { item, r ->
            captureStore.save(
                item.video, r.entryId, r.tier, item.identity, item.capturedAt,
                System.currentTimeMillis(), item.thumb.takeIf { it.exists() }?.readBytes(),
            )
        },
        topUp = { topUpPool(false) },
        onChange = ::notifyChanged,
        log = { msg, t -> Log.w(TAG, msg, t) },
    )

    /** Device-signed once enrolled, unsigned before. */
    fun archiveClient(): ArchiveClient = signed?.second ?: bareClient

    /** Enrol this phone once (blocking); false when the archive can't be reached or refuses. */
    @Synchronized
    fun ensureEnrolled(): Boolean = try {
        val device = enrollment.currentOrEnroll()
        if (signed?.first != device) {
            val auth = DeviceAuth(device.deviceId) { AttestationSigner.sign(AttestationSigner.DEVICE_KEY_ALIAS, it) }
            signed = device to ArchiveClient(baseUrl, deviceAuth = auth)
        }
        true
    } catch (e: Exception) {
        Log.w(TAG, "could not enrol this phone", e)
        false
    }

    /**
     * Fetch offline nonces into the pool (blocking). Needs an enrolled phone; unless [force], it
     * fetches only when the pool is running low. Failures are logged, never thrown.
     */
    fun topUpPool(force: Boolean) {
        val client = signed?.second ?: return
        try {
            if (!force && noncePool.usableCount() >= POOL_LOW) return
            val held = outbox.pending().mapNotNull { it.nonce }.toSet()
            noncePool.merge(client.fetchOfflineNonces(), held)
        } catch (e: Exception) {
            Log.w(TAG, "could not top up the offline pool", e)
        }
    }

    fun notifyChanged() {
        changeCount.update { it + 1 }
    }

    companion object {
        private const val TAG = "AppServices"

        /** Below this many usable nonces the pool is topped up without being forced. */
        private const val POOL_LOW = 3

        @Volatile
        private var instance: AppServices? = null

        /** The one instance of this process (of its Application). */
        fun get(context: Context): AppServices = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.app === app } ?: AppServices(app).also { instance = it }
        }
    }
}

/** True when the phone has a network that offers internet access. */
fun hasNetwork(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
