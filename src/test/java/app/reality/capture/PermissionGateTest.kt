/*
 * Checks the screen shown without camera permission. It requests the camera on entry, links to the
 * app's settings page and lets saved captures be browsed. It asks again together with the
 * microphone, and it gives way to the camera once permission is granted.
 */
package app.reality.capture

import android.Manifest
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PermissionGateTest : AppTest(granted = false) {
    @Test fun withoutTheCameraTheGateOffersEveryWayOn() {
        // A later run skips the walkthrough and asks at once.
        check(shows("Allow camera access"))
        assertTrue(shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        tap("Open app settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextIntent()?.action)
        tap("Browse saved captures")
        check(shows("Your captures"))
        tap("Back")
        tap("Allow camera access")
        assertTrue(shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        // Granted in Settings: back in the app, the camera shows.
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA)
        // Dropping to STARTED and back to RESUMED plays the pause and resume that a return from
        // Settings causes, so the gate reads the permission again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        check(shows("RECORD VIDEO"))
    }
}
