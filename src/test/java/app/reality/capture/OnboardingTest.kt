/*
 * On a first run without camera permission, shows the walkthrough, lets Skip lead to the camera
 * gate, records the walkthrough as seen in onboarding.json and requests the camera permission.
 */
package app.reality.capture

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.ui.OnboardingState
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OnboardingTest : AppTest(granted = false, onboarded = false) {
    @Test fun firstRunShowsTheWalkthroughThenAsksForTheCamera() {
        check(shows("Proof it came from a real camera"))
        tap("Next")
        check(shows("Camera and microphone"))
        tap("Skip")
        check(shows("Allow camera access"))
        assertTrue(OnboardingState(File(phone.app.filesDir, "onboarding.json")).seen())
        assertTrue(shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.CAMERA))
    }
}
