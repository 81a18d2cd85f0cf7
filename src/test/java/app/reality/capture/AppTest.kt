package app.reality.capture

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import app.reality.capture.offline.AppServices
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.Phone

/** MainActivity started on a phone with the stand-ins of stubs/, driven through its screens. */
abstract class AppTest(online: Boolean = true, granted: Boolean = true, onboarded: Boolean = true) {
    @get:Rule(order = 0) val phone = Phone(online, granted, onboarded)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    val services: AppServices get() = AppServices.get(phone.app)

    fun shows(text: String, substring: Boolean = false, ms: Long = 15_000) =
        phone.waitFor(ms) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String, substring: Boolean = false) {
        check(shows(text, substring)) { "no \"$text\" on screen:\n" + rule.onRoot().printToString() }
        // The last one on screen: a dialog's own, not the closed drawer's.
        val nodes = rule.onAllNodesWithText(text, substring)
        nodes[nodes.fetchSemanticsNodes().indexOfLast { it.boundsInRoot.left >= 0f && it.boundsInRoot.width > 0f }].performClick()
    }

    /** Menu, until the drawer is open. */
    fun openDrawer() {
        check(shows("PHOTO"))
        rule.onNodeWithContentDescription("Menu").performClick()
        phone.waitFor {
            rule.onAllNodesWithText("How it works").fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f && it.boundsInRoot.width > 0f }
        }
    }

    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** PHOTO once the camera is bound, up to the review. */
    fun takePhoto() {
        check(shows("PHOTO"))
        phone.waitFor(3_000) { false }
        tap("PHOTO")
        check(shows("ARCHIVE"))
    }

    fun archivePhoto() {
        takePhoto()
        tap("ARCHIVE")
        check(shows("Verified capture"))
    }

    fun nextIntent(): Intent? = shadowOf(phone.app).nextStartedActivity
}
