/*
 * Builds the app's main content by picking one full-screen panel from the view model's current
 * screen and, on the camera screen, from its capture state. Each branch hands the screen callbacks
 * that go to view model actions or to activity helpers such as sharing, opening pages and
 * settings, so the screens hold no navigation logic of their own. The feedback flag is a
 * MutableState shared with the caller. The coroutine scope and drawer state are used only to open
 * the drawer from the capture screen.
 */
package app.reality.capture

import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.reality.capture.ui.CameraPermissionScreen
import app.reality.capture.ui.DetailScreen
import app.reality.capture.ui.FeedbackDialog
import app.reality.capture.ui.GalleryScreen
import app.reality.capture.ui.HowItWorksScreen
import app.reality.capture.ui.QueuedDetailScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Route to the right full-screen panel. */
internal class MainContent(
    private val activity: MainActivity,
    private val vm: CaptureViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val permissionLauncher: ActivityResultLauncher<Array<String>>,
    private val showFeedback: MutableState<Boolean>
) {
    /**
     * Invoked from composition like a function; each recomposition re-reads the view model fields
     * and composes exactly one branch of the screen switch below.
     */
    @Composable
        operator fun invoke() {
            // The dialog sits outside the screen switch, so it stays on top of whichever screen is
            // showing until onDismiss clears the flag.
            if (showFeedback.value) {
                FeedbackDialog(
                    onDismiss = { showFeedback.value = false },
                    onCopy = activity::copySupportEmail,
                    onEmail = activity::emailFounders,
                )
            }
            when (vm.screen) {
                Screen.GALLERY -> {
                    // Registered only while this branch is composed, so the system back gesture
                    // does what the gallery's own onBack does and returns to the camera.
                    BackHandler(onBack = vm::backToCamera)
                    GalleryScreen(
                        captures = vm.captures,
                        totalBytes = vm.storageBytes,
                        onOpen = vm::openDetail,
                        outbox = vm.queued,
                        onOpenQueued = vm::openQueued,
                        onBack = vm::backToCamera,
                        onVerifyPhoto = activity::openCheckPage,
                        notice = vm.notice,
                        onNoticeAction = vm::dismissNotice,
                    )
                }

                Screen.HOW_IT_WORKS -> {
                    BackHandler(onBack = vm::backToCamera)
                    HowItWorksScreen(onBack = vm::backToCamera)
                }

                Screen.DETAIL -> {
                    // Detail screens return to the gallery rather than the camera, keeping system
                    // back in step with the screen's onBack.
                    BackHandler(onBack = vm::backToGallery)
                    // Resolve the live record from the gallery list so updates recompose it.
                    val detailRecord = vm.selectedEntryId?.let { id ->
                        vm.captures.firstOrNull { it.entryId == id }
                    }
                    // LaunchedEffect keyed on Unit runs the navigation once after this branch
                    // enters composition, rather than changing the screen while composition is
                    // still running; it does not re-run while the branch stays composed.
                    if (detailRecord == null) {
                        // Deleted out from under us (or stale) → back to the gallery.
                        LaunchedEffect(Unit) { vm.backToGallery() }
                    } else {
                        // Resolved here because stringResource is composable and cannot be called
                        // inside the onDeleteEverywhere lambda, which runs on a click outside
                        // composition.
                        val noProof = stringResource(R.string.cannot_prove_note)
                        DetailScreen(
                            record = detailRecord,
                            onBack = vm::backToGallery,
                            onShare = { activity.shareCapture(it.media, it.entryId) },
                            onVerify = { activity.openEntryPage(it.entryId) },
                            onDelete = vm::deleteCapture,
                            onDeleteEverywhere = { id -> vm.deleteCaptureEverywhere(id, noProof) },
                            deleting = vm.deleting,
                            notice = vm.notice,
                            onNoticeDismiss = vm::dismissNotice,
                        )
                    }
                }

                Screen.QUEUED_DETAIL -> {
                    BackHandler(onBack = vm::backToGallery)
                    // Resolve live from the queued list so updates recompose it.
                    val item = vm.selectedQueuedId?.let { qid -> vm.queued.firstOrNull { it.id == qid } }
                    // Same once-only LaunchedEffect fallback as the detail branch, triggered when
                    // the selected id is null or no longer in the queued list.
                    if (item == null) {
                        // Settled, withdrawn or stale → back to gallery.
                        LaunchedEffect(Unit) { vm.backToGallery() }
                    } else {
                        QueuedDetailScreen(
                            item = item,
                            onBack = vm::backToGallery,
                            onDelete = vm::deleteQueued,
                            onRetry = vm::retryQueued,
                            notice = vm.notice,
                            onClearNotice = vm::dismissNotice,
                        )
                    }
                }

                // A Done, Queued or Failed state replaces the camera with its result screen; any
                // other state falls through to the permission check. The Queued screen's
                // onCaptures calls reset before openGallery, so the state is already cleared when
                // the gallery opens.
                Screen.CAMERA ->
                    when (val s = vm.state) {
                        is UiState.Done -> activity.ResultScreen(s, onReset = vm::reset)
                        is UiState.Queued -> activity.QueuedScreen(
                            queued = s,
                            onReset = vm::reset,
                            onCaptures = {
                                vm.reset()
                                vm.openGallery()
                            },
                        )
                        is UiState.Failed ->
                            activity.FailedScreen(vm, s.message, onReset = vm::reset)

                        else -> {
                            // Without camera permission the permission screen is shown instead,
                            // and it still offers a way into the gallery so saved captures stay
                            // reachable.
                            if (!activity.cameraGranted) {
                                CameraPermissionScreen(
                                    onRequest = { permissionLauncher.launch(CAPTURE_PERMISSIONS) },
                                    onOpenSettings = activity::openAppSettings,
                                    onOpenGallery = vm::openGallery,
                                )
                            } else {
                                // DrawerState.open is a suspend function, so the menu click
                                // launches it in the scope passed in rather than calling it
                                // directly from the click handler.
                                activity.CaptureScreen(
                                    vm,
                                    onMenu = { scope.launch { drawerState.open() } },
                                )
                            }
                        }
                    }
            }
        }
}
