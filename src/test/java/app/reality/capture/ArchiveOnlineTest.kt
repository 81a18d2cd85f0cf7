package app.reality.capture

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Phone

@RunWith(AndroidJUnit4::class)
class ArchiveOnlineTest {
    @get:Rule(order = 0) val phone = Phone()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = phone.waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aPhotoIsArchivedAsAVerifiedCapture() {
        check(shows("PHOTO"))
        phone.waitFor(3_000) { false } // the camera provider binds
        rule.onNodeWithText("PHOTO").performClick()
        check(shows("ARCHIVE"))
        rule.onNodeWithText("ARCHIVE").performClick()
        check(shows("Verified capture"))
    }

    @Test fun aVideoIsRecordedStoppedAndArchived() {
        check(shows("RECORD VIDEO"))
        phone.waitFor(3_000) { false }
        rule.onNodeWithText("RECORD VIDEO").performClick()
        check(shows("STOP RECORDING"))
        phone.waitFor(1_000) { false }
        rule.onNodeWithText("STOP RECORDING").performClick()
        check(shows("ARCHIVE"))
        rule.onNodeWithText("ARCHIVE").performClick()
        check(shows("Verified capture"))
    }
}
