// What Android and the phone hand the app at process start, for the tests and the start under
// Robolectric (the app's host here); not part of the app. It does what the merged manifest's
// providers do at start (androidx.startup's WorkManager initialiser), registers the Keystore and
// camera stand-ins, gives the phone a network (or none) and the grants a user would give, and
// runs the archive stand-in on the address the app's archive_base_url setting names.
package stubs

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import app.reality.capture.R
import app.reality.capture.ui.OnboardingState
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.archive.ArchiveStubServer
import stubs.camera.BackCamera
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Order it before the activity's rule. [online]: a validated Wi-Fi network, or none;
 * [granted]: camera and microphone allowed; [onboarded]: the walkthrough was seen on an earlier run.
 */
class Phone(
    private val online: Boolean = true,
    private val granted: Boolean = true,
    private val onboarded: Boolean = true,
) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var archive: ArchiveStubServer
        private set

    public override fun before() {
        archive = ArchiveStubServer(Uri.parse(app.getString(R.string.archive_base_url)).port).start()
        AndroidKeyStoreStandIn.install()
        BackCamera.install(app)
        setOnline(online)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (onboarded) OnboardingState(File(app.filesDir, "onboarding.json")).markSeen()
        // androidx.startup, WorkManager and the view model factory are process singletons:
        // each test's process starts them anew.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    public override fun after() {
        runCatching { ProcessCameraProvider.getInstance(app).get(5, TimeUnit.SECONDS).shutdownAsync().get(5, TimeUnit.SECONDS) }
        archive.stop()
    }

    /** Wi-Fi with validated internet access, or no usable network. Registered callbacks hear of it. */
    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).apply {
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Lets the main looper run, its clock moving on, until [done] or [ms] of real time. */
    fun waitFor(ms: Long = 15_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > deadline) return false
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        return true
    }
}
