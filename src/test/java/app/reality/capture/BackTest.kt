/*
 * Drives the app through the drawer, the how-it-works page and the gallery, pressing back at each
 * stop and checking where it lands, so that back closes an open drawer before anything else and
 * does not finish the activity.
 */
package app.reality.capture

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackTest : AppTest() {
    @Test fun backClosesTheDrawerThenStepsUpFromEachScreen() {
        archivePhoto()
        tap("Capture another")
        openDrawer()
        back()
        // The drawer counts as closed once every "How it works" node sits left of the screen or
        // has zero width, and back alone must have closed it.
        phone.waitFor { rule.onAllNodesWithText("How it works").fetchSemanticsNodes().none { it.boundsInRoot.left >= 0f && it.boundsInRoot.width > 0f } }
        assertFalse(rule.activity.isFinishing)
        openDrawer()
        tap("How it works")
        check(shows("‹ Back"))
        back()
        openDrawer()
        tap("Your captures")
        tap("Verified")
        check(shows("Delete"))
        back()
        check(shows("Verify a photo"))
        back()
        check(shows("RECORD VIDEO"))
    }
}
