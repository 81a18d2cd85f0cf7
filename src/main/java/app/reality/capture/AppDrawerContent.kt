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
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Identity edits go straight to vm.updateIdentity; every other action calls closeDrawer
        // before it routes.
        AppDrawer(
            identity = vm.identity,
            onIdentityChange = vm::updateIdentity,
            onHowItWorks = { closeDrawer(); vm.openHowItWorks() },
            onReopenOnboarding = { closeDrawer(); onboarding.reset(); showOnboarding.value = true },
            onOpenCheckPage = { closeDrawer(); activity.openCheckPage() },
            onOpenFeedback = { closeDrawer(); showFeedback.value = true },
            onOpenPrivacy = { closeDrawer(); Browser.open(activity, "https://www.app-site.example/privacy/") },
        )
    }
}
