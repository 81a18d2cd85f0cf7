/*
 * Hosts the camera side of the app: it asks for camera and microphone access, keeps the camera
 * grant in Compose state, and binds CameraX preview, video and still-photo use cases once the
 * viewfinder view is created. startRecording and takePhoto write a file into filesDir and report
 * back to CaptureViewModel, whose UiState then decides whether CaptureScreen, ResultScreen,
 * QueuedScreen or FailedScreen is shown. Order matters: videoCapture and imageCapture stay null
 * until the camera provider listener has run, so a tap before then reports "Camera not ready"
 * instead of recording. The share, browser, clipboard and mail helpers turn finished captures and
 * support actions into system intents.
 */
package app.reality.capture

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.reality.capture.calib.CalibHooks
import app.reality.capture.ui.AmberBanner
import app.reality.capture.ui.Browser
import app.reality.capture.ui.CaptureBusyPlaceholder
import app.reality.capture.ui.FrozenCapture
import app.reality.capture.ui.OnboardingState
import app.reality.capture.ui.VerdictPanel
import app.reality.capture.ui.theme.bg
import app.reality.capture.ui.theme.brandGreen
import app.reality.capture.ui.theme.line
import app.reality.capture.ui.theme.panel
import app.reality.capture.ui.theme.tierGray
import java.io.File

/**
 * Both permissions are requested together, but only CAMERA gates cameraGranted; RECORD_AUDIO only
 * decides, at each recording, whether audio is enabled.
 */
internal val CAPTURE_PERMISSIONS = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
)

/**
 * The composables are member functions so they can reach the camera use cases and the intent
 * helpers held by this activity.
 */
class MainActivity : ComponentActivity() {
    // Assigned in the camera provider listener inside CaptureScreen and replaced each time that
    // view factory runs; startRecording reports a failure while it is still null.
    private var videoCapture: VideoCapture<Recorder>? = null
    // Still-photo use case, bound together with the preview and video capture.
    private var imageCapture: ImageCapture? = null
    // Set by startRecording and reset to null on the Finalize event, so a non-null value means a
    // recording is running or still finalizing.
    internal var recording: Recording? = null

    /** Camera permission state, observed so the UI reacts to a grant (or a change
     *  made in system Settings) without a relaunch. */
    internal var cameraGranted by mutableStateOf(false)
        private set

    // The steps run in a fixed order: system bar style, initial permission read, launcher
    // registration, onboarding check, optional permission request, and finally the Compose
    // content.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind transparent, dark-styled system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Read before setContent so that the first composition already reflects the current grant.
        cameraGranted = hasCameraPermission()

        // An ActivityResult launcher must be registered before the activity reaches STARTED, which
        // is why this happens in onCreate. The callback re-reads the CAMERA grant instead of
        // reading the result map, so denying only the microphone still leaves the camera usable.
        val permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                cameraGranted = hasCameraPermission()
            }

        // OnboardingState is backed by a file in app storage; its seen() decides which start path
        // is taken.
        val onboarding = OnboardingState(File(filesDir, "onboarding.json"))

        // On first run the onboarding screen is shown and asks for the permissions
        // itself; once onboarding has been seen, they are requested right away.
        val showOnboarding = !onboarding.seen()
        // On every launch after onboarding the request is made again; if both permissions are
        // already granted, the system answers without showing a dialog.
        if (!showOnboarding) permissionLauncher.launch(CAPTURE_PERMISSIONS)

        // MainActivityContent receives the onboarding decision, this activity and the launcher,
        // and the value it returns is invoked as the content.
        setContent { MainActivityContent(showOnboarding, this, onboarding, permissionLauncher)() }
    }

    /** Re-check the permission on resume; the user may have changed it in system
     *  Settings while the app was in the background. */
    override fun onResume() {
        super.onResume()
        cameraGranted = hasCameraPermission()
    }

    // Only the CAMERA permission is checked here; the microphone is checked separately in
    // startRecording.
    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** Open this app's system "App info" page so the user can re-enable a
     *  permanently-denied camera from there. */
    internal fun openAppSettings() {
        // runCatching catches a failed startActivity, for example when no activity handles the
        // settings intent, and falls back to a toast that names the path to take.
        runCatching {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                ),
            )
        }.onFailure {
            Toast.makeText(this, "Open Settings → Apps to allow the camera", Toast.LENGTH_LONG).show()
        }
    }
    /** Calibration session chip; renders nothing in this build. */
    @Composable
    fun CalibSessionChip() {
    }

    // Thin accessors over MutableState; a write to value recomposes whatever reads that state.
    private fun readCalibFlag(state: MutableState<Boolean>): Boolean = state.value

    private fun writeCalibFlag(
        state: MutableState<Boolean>,
        value: Boolean,
    ) {
        state.value = value
    }

    private fun readCalibText(state: MutableState<String>): String = state.value

    private fun onCalibTextChanged(
        state: MutableState<String>,
        value: String,
    ) {
        writeCalibText(state, value)
    }

    private fun markCalibFlag(state: MutableState<Boolean>) {
        writeCalibFlag(state, true)
    }

    private fun writeCalibText(
        state: MutableState<String>,
        value: String,
    ) {
        state.value = value
    }
    // vm.state is Compose state, so every UiState change recomposes this screen and re-evaluates
    // which overlay covers the viewfinder.
    @Composable
    fun CaptureScreen(
        vm: CaptureViewModel,
        onMenu: () -> Unit,
    ) {
        val lifecycleOwner = LocalLifecycleOwner.current
        val state = vm.state

        // While reviewing or uploading, the captured file is shown frozen over the
        // live viewfinder.
        val review: Pair<File, String>? =
            when {
                // While reviewing, the file and its media type come straight from the Reviewing
                // state.
                state is UiState.Reviewing -> state.file to state.mediaType
                // Uploading carries no file, so the pair that archiveReviewed stored in
                // lastReviewed keeps the frame frozen. retryPending clears lastReviewed, so in
                // that path review is null and the busy placeholder is shown instead.
                state == UiState.Uploading -> vm.lastReviewed // stay frozen while uploading
                else -> null
            }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Live viewfinder; the frozen capture or the busy placeholder is drawn over it.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // The factory runs when the PreviewView is created, not on every recomposition;
                // camera binding inside it completes asynchronously, after the view exists.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                            val executor = ContextCompat.getMainExecutor(ctx)
                            // The listener runs on the main executor once the provider future
                            // completes, so get() does not block at that point.
                            cameraProviderFuture.addListener({
                                val cameraProvider = cameraProviderFuture.get()
                                val preview = Preview.Builder().build().also { it.setSurfaceProvider(surfaceProvider) }
                                val quality = QualitySelector.from(Quality.HD)
                                // The recorder asks for HD quality; the field is assigned before
                                // binding, so startRecording can use it as soon as the listener
                                // has finished.
                                videoCapture = VideoCapture.withOutput(Recorder.Builder().setQualitySelector(quality).build())
                                // Photo use case for the take-a-photo button, bound together
                                // with preview and video below.
                                imageCapture = ImageCapture.Builder().build()
                                // Unbinding first clears use cases bound by an earlier view, so
                                // preview, video and photo are always bound together as one set.
                                cameraProvider.unbindAll()
                                // Binding to the composition's lifecycle owner makes CameraX start
                                // and stop the back camera along with that lifecycle.
                                cameraProvider.bindToLifecycle(
                                    lifecycleOwner,
                                    CameraSelector.DEFAULT_BACK_CAMERA,
                                    preview,
                                    videoCapture,
                                    imageCapture,
                                )
                            }, executor)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // Overlays are drawn above the viewfinder in the Box: a captured file takes
                // precedence, and the placeholder appears only when uploading with no file to
                // show.
                if (review != null) {
                    FrozenCapture(
                        file = review.first,
                        mediaType = review.second,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else if (state == UiState.Uploading) {
                    CaptureBusyPlaceholder(
                        message = "retrying queued uploads…",
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // The menu button is shown only in Idle, so navigation cannot interrupt recording,
                // review or upload.
                if (state == UiState.Idle) {
                    // Menu — top-left, above the viewfinder.
                    IconButton(
                        onClick = onMenu,
                        modifier =
                            Modifier
                                .align(Alignment.TopStart)
                                .statusBarsPadding()
                                .padding(8.dp)
                                .background(bg.copy(alpha = 0.55f), CircleShape),
                    ) { Icon(Icons.Filled.Menu, contentDescription = "Menu") }
                }
            }
            // Capture controls panel below the viewfinder.
            Surface(
                color = panel,
                border = BorderStroke(1.dp, line),
            ) {
                // The controls inside the panel come from MainActivityCaptureScreenLambda, which
                // is given the current state, the view model and this activity; the value it
                // returns is invoked in place.
                MainActivityCaptureScreenLambda(state, vm, this@MainActivity)()
            }
        }
    }

    // Records a video into app storage; the outcome arrives later through the Finalize event, not
    // as a return value.
    internal fun startRecording(vm: CaptureViewModel) {
        val capture = videoCapture
        if (capture == null) {
            vm.onRecordingFailed("Camera not ready yet. Try again.")
            return
        }
        // The name is based on the current time in milliseconds. The .mp4 extension matters,
        // because onRecorded treats any non-jpg file as a video.
        val file = File(filesDir, "capture-${System.currentTimeMillis()}.mp4")
        // The microphone grant is read at each recording, so a grant or denial made in Settings
        // applies to the next clip.
        val granted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        // The pending recording writes straight to the file; audio is added in the next step only
        // when granted.
        val pending = capture.output.prepareRecording(this, FileOutputOptions.Builder(file).build())
        // Audio is recorded only when the microphone permission is granted.
        recording =
            (if (granted) pending.withAudioEnabled() else pending)
                .start(ContextCompat.getMainExecutor(this)) { event ->
                    if (event is VideoRecordEvent.Finalize) {
                        // Cleared on every Finalize event, whether or not it reports an error, so
                        // the next recording is not blocked by a stale handle.
                        recording = null
                        // A failed recording deletes the partial file and passes the numeric error
                        // code to the view model as a failure message.
                        if (event.hasError()) {
                            file.delete()
                            vm.onRecordingFailed("error code ${event.error}")
                        } else {
                            // On success the view model moves to Reviewing with this file.
                            vm.onRecorded(file)
                        }
                    }
                }
    }

    // Takes a still with the bound ImageCapture and saves it as a JPEG in app storage.
    internal fun takePhoto(vm: CaptureViewModel) {
        // Takes a still photo; like startRecording, it reports "Camera not ready" while the use
        // case is not yet bound.
        val capture = imageCapture
        if (capture == null) {
            vm.onRecordingFailed("Camera not ready yet. Try again.")
            return
        }
        // The .jpg extension is what makes onRecorded, ResultScreen and shareCapture treat this
        // file as an image.
        val file = File(filesDir, "capture-${System.currentTimeMillis()}.jpg")
        // The saved or failed result is delivered on the main executor to PhotoSavedCallback,
        // which is given the view model and the target file.
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(this),
            PhotoSavedCallback(vm, file),
        )
    }

    /** Verification result: the capture (if still on the device) above the verdict,
     *  followed by the verify, share and capture-again actions. */
    @Composable
    fun ResultScreen(
        done: UiState.Done,
        onReset: () -> Unit,
    ) {
        // A tier of 1 or more counts as verified and gets the green accent; for example, tier 0 is
        // shown in gray.
        val verified = done.result.tier >= 1
        val accent = if (verified) brandGreen else tierGray
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // done.video can be null, as in the Done state that retryPending produces, or it can
            // point to a file deleted since; in both cases the playback and share parts are
            // skipped.
            val replay = done.video?.takeIf { it.exists() }
            // Play back the capture the verdict is about, if the file still exists.
            if (replay != null) {
                // The media type is derived from the extension again, because Done carries only
                // the file.
                FrozenCapture(
                    file = replay,
                    mediaType = if (replay.extension.equals("jpg", ignoreCase = true)) "image" else "video",
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .clip(MaterialTheme.shapes.large),
                )
                Spacer(Modifier.height(16.dp))
            }

            // The verdict text inside the accented panel comes from resultVerdictContent, which is
            // given the verified flag and the accent.
            VerdictPanel(accent = accent, modifier = Modifier.fillMaxWidth()) {
                resultVerdictContent(done, verified, accent)
            }
            Spacer(Modifier.height(16.dp))

            // The verification address is taken from done.verifyUrl, which the view model built
            // from the entry id.
            Button(
                onClick = {
                    // Open the entry's verification page.
                    Browser.open(this@MainActivity, done.verifyUrl)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Verify result") }
            Spacer(Modifier.height(8.dp))
            // Sharing is offered only when the capture file still exists on this phone.
            if (replay != null) {
                // Share the capture to other apps via the system chooser + FileProvider.
                OutlinedButton(
                    onClick = { shareCapture(replay, done.result.entryId) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Share this capture") }
                Spacer(Modifier.height(8.dp))
            }
            // Calibration extras for this result.
            CalibHooks.ResultExtrasUi(this@MainActivity, done.video, done.result.entryId)
            Spacer(Modifier.height(8.dp))
            // onReset is supplied by the caller; in the view model, reset() clears lastReviewed
            // and returns to Idle.
            TextButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) { Text("Capture another") }
        }
    }

    /** Stored offline: the capture is on this device and uploads when the signal
     *  allows. */
    @Composable
    fun QueuedScreen(
        queued: UiState.Queued,
        onReset: () -> Unit,
        onCaptures: () -> Unit,
    ) {
        // The offline-save result, shown after archiveOffline has put the capture into the outbox.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VerdictPanel(accent = tierGray, modifier = Modifier.fillMaxWidth()) {
                // The panel text comes from queuedVerdictContent, which is given the Queued state
                // and its media type.
                queuedVerdictContent(queued)
            }
            Spacer(Modifier.height(16.dp))
            Button(onClick = onReset, modifier = Modifier.fillMaxWidth()) { Text("Capture another") }
            Spacer(Modifier.height(8.dp))
            // onCaptures is the caller's route to the list of queued captures.
            OutlinedButton(onClick = onCaptures, modifier = Modifier.fillMaxWidth()) { Text("See what's waiting") }
        }
    }

    /** Hand the capture to another app via the system share sheet, with a share
     *  message in [Intent.EXTRA_TEXT] and a read grant on the FileProvider URI. */
    internal fun shareCapture(
        file: File,
        entryId: String,
    ) {
        // The file can be deleted between composition and the tap, so its existence is checked
        // again before a URI is made.
        if (!file.exists()) {
            Toast.makeText(this, "That file is no longer on this phone", Toast.LENGTH_SHORT).show()
            return
        }
        // The authority must match the FileProvider the app declares, and the file must lie inside
        // that provider's configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The MIME type follows the extension: jpg is sent as image/jpeg, anything else as
        // video/mp4.
        val isPhoto = file.extension.equals("jpg", ignoreCase = true)
        val send =
            Intent(Intent.ACTION_SEND).apply {
                type = if (isPhoto) "image/jpeg" else "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(
                    Intent.EXTRA_TEXT,
                    shareMessage("https://check.verify.example", entryId, isPhoto),
                )
                // The read grant lets the receiving app open the content URI without any storage
                // permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        // The chooser makes the user pick a target each time instead of reusing a default app.
        startActivity(Intent.createChooser(send, "Share capture"))
    }

    /** Open the entry's public verification page. */
    internal fun openEntryPage(entryId: String) {
        // The entry address is built by verifyEntryUrl from the checker's base address and the
        // entry id.
        Browser.open(this, verifyEntryUrl("https://check.verify.example", entryId))
    }
    // Opens the checker's home page in the browser.
    internal fun openCheckPage() {
        // The checker's home page.
        Browser.open(this, "https://check.verify.example")
    }

    /** Copy the support address to the clipboard; the toast always shows the
     *  address, even if copying failed. */
    internal fun copySupportEmail() {
        // Any failure, including a missing clipboard service, is logged, so copying never crashes
        // the screen.
        try {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                ClipData.newPlainText("Support email", "support@verify.example"),
            )
        } catch (err: Throwable) {
            Log.w("Feedback", "could not copy the support address", err)
        }
        // Shown on every path, so the user sees the address even when copying failed.
        Toast.makeText(this, "Copied support@verify.example", Toast.LENGTH_SHORT).show()
    }

    internal fun emailFounders() {
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps; the subject built by
        // feedbackMailto includes the version string passed in.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse(Support.feedbackMailto("0.8.2")))
        try {
            startActivity(mail)
        } catch (_: ActivityNotFoundException) {
            // If no mail app is installed, a toast gives the address instead.
            Toast.makeText(this, "No mail app found. Email support@verify.example", Toast.LENGTH_LONG).show()
        }
    }

    // Shown for every UiState.Failed; the message comes from the view model and explains whether
    // the capture was queued or refused.
    @Composable
    fun FailedScreen(
        vm: CaptureViewModel,
        message: String,
        onReset: () -> Unit,
    ) {
        // Runs once when this screen enters composition and refreshes pendingCount, so the retry
        // button matches the current outbox.
        LaunchedEffect(Unit) {
            vm.refreshPending()
        }
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("That capture didn't go through", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(14.dp))
            AmberBanner(message)
            // Offer a retry only when captures are waiting to upload.
            if (vm.pendingCount > 0) {
                Spacer(Modifier.height(14.dp))
                // The button appears only while the outbox holds captures that have not failed;
                // retryPending switches the state to Uploading and drains the queue.
                Button(onClick = vm::retryPending, modifier = Modifier.fillMaxWidth()) {
                    failedRetryLabel(vm)
                }
            }
            Spacer(Modifier.height(10.dp))
            // Leaves the failure behind through the caller's reset, without touching the outbox.
            OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) { Text("Capture another") }
        }
    }
}
