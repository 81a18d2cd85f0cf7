/*
 * Builds the navigation drawer's content as a callable composable object. It shows the view
 * model's identity and turns each menu action into a call on the view model, on the activity, or
 * on one of the two caller-owned MutableState flags.
 */
package app.reality.capture

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.reality.capture.ui.AppDrawer
import app.reality.capture.ui.Browser
import app.reality.capture.ui.OnboardingState

/**
 * The drawer panel: shows the identity and wires each action to close the
 * drawer first, then route.
 */
internal class AppDrawerContent(
    private val vm: CaptureViewModel,
    private val closeDrawer: () -> Unit,
    private val onboarding: OnboardingState,
    private val activity: MainActivity,
    private val showOnboarding: MutableState<Boolean>,
    private val showFeedback: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Identity edits go straight to updateIdentity with the drawer left open. Replay resets
        // onboarding before it raises showOnboarding.
        AppDrawer(
            identity = vm.identity,
            onIdentityChange = vm::updateIdentity,
            onHowItWorks = { closeDrawer(); vm.openHowItWorks() },
            onYourCaptures = { closeDrawer(); vm.openGallery() },
            onReplayWalkthrough = { closeDrawer(); onboarding.reset(); showOnboarding.value = true },
            onVerifyPhoto = { closeDrawer(); activity.openCheckPage() },
            onSendFeedback = { closeDrawer(); showFeedback.value = true },
            onPrivacyPolicy = { closeDrawer(); Browser.open(activity, "https://www.app-site.example/privacy/") },
        )
    }
}
