/*
 * Builds the activity's top-level Compose UI and shows one screen at a time, in fixed priority:
 * onboarding first, then calibration consent, then the capture UI inside a modal navigation
 * drawer. Finishing onboarding marks it seen and hides it, and requests capture permissions when
 * the camera is not yet granted. The capture branch gets the CaptureViewModel and shares it with
 * both the drawer content and the main content, along with the drawer state, a coroutine scope and
 * the feedback flag.
 */
package app.reality.capture

import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import app.reality.capture.calib.CalibHooks
import app.reality.capture.ui.OnboardingScreen
import app.reality.capture.ui.OnboardingState
import app.reality.capture.ui.theme.RialitiTheme
import app.reality.capture.ui.theme.bg

import kotlinx.coroutines.launch

internal class MainActivityContent(
    private val firstRun: Boolean,
    private val activity: MainActivity,
    private val onboarding: OnboardingState,
    private val permissionLauncher: ActivityResultLauncher<Array<String>>,
) {

    @Composable
    operator fun invoke() {
        // Seeded from firstRun only on the first composition; the MutableState itself is passed to
        // the drawer content, so both read and write the same flag.
        val showOnboarding = remember { mutableStateOf(firstRun) }
        // Checked once and remembered; only the ConsentUi onDone callback clears it, so consent
        // comes after onboarding and before the capture UI.
        var calibConsentPending by remember { mutableStateOf(CalibHooks.needsConsent(activity)) }
        RialitiTheme {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                if (showOnboarding.value) {
                    OnboardingScreen(
                        onDone = {
                            onboarding.markSeen()
                            showOnboarding.value = false
                            if (!activity.cameraGranted) permissionLauncher.launch(CAPTURE_PERMISSIONS)
                        },
                    )
                } else if (calibConsentPending) {
                    CalibHooks.ConsentUi(
                        ctx = activity,
                        onDone = { calibConsentPending = false },
                    )
                } else {
                    val vm: CaptureViewModel = viewModel()
                    // Runs once when the capture branch enters composition; if the view model
                    // still reports Recording at that point, the activity's recording is stopped.
                    LaunchedEffect(Unit) { stopLeftoverRecording(vm) }
                    val drawerState = rememberDrawerState(DrawerValue.Closed)
                    val scope = rememberCoroutineScope()
                    val showFeedback = remember { mutableStateOf(false) }
                    // Remembered per scope and drawer state, so both children receive the same
                    // lambda across recompositions.
                    val closeDrawer: () -> Unit = remember(scope, drawerState) {
                        ({ scope.launch { drawerState.close() } })
                    }
                    // Restarts on every open/close flip; the identity is saved once the drawer closes.
                    LaunchedEffect(drawerState.isClosed, block = FlushIdentityTask(drawerState, vm))
                    // Intercepts Back only while the drawer is open; with the drawer closed, Back
                    // goes to the default handling.
                    BackHandler(enabled = drawerState.isOpen) { closeDrawer() }
                    // Swipe gestures only while the drawer is open or the camera screen is idle.
                    val allowGestures = drawerState.isOpen ||
                        (vm.screen == Screen.CAMERA && vm.state == UiState.Idle)
                    // For example, while recording on the camera screen allowGestures is false, so
                    // a swipe cannot open the drawer; once the drawer is open it can still be
                    // swiped shut.
                    ModalNavigationDrawer(
                        scrimColor = bg.copy(alpha = 0.6f),
                        drawerState = drawerState,
                        gesturesEnabled = allowGestures,
                        drawerContent = {
                            AppDrawerContent(
                                vm,
                                closeDrawer,
                                onboarding,
                                activity,
                                showOnboarding,
                                showFeedback,
                            )()
                        },
                        content = {
                            MainContent(
                                activity,
                                vm,
                                scope,
                                drawerState,
                                permissionLauncher,
                                showFeedback,
                            )()
                        },
                    )
                }
            }
        }
    }

    /**
     * Does nothing unless the state is Recording, and nothing if the activity holds no recording.
     */
    private fun stopLeftoverRecording(vm: CaptureViewModel) {
        if (vm.state == UiState.Recording) activity.recording?.stop()
    }
}
