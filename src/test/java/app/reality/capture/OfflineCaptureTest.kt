package app.reality.capture

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.offline.AppServices
import app.reality.capture.offline.OfflinePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Phone

@RunWith(AndroidJUnit4::class)
class OfflineCaptureTest {
    @get:Rule(order = 0) val phone = Phone()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String, substring: Boolean = false) =
        phone.waitFor { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private val services get() = AppServices.get(phone.app)

    @Test fun anOfflinePhotoWaitsInTheOutboxAndIsArchivedOnceTheNetworkIsBack() {
        // At start the phone enrols and fills its offline pool.
        assertTrue(phone.waitFor { services.noncePool.usableCount() > 0 })
        phone.setOnline(false)
        check(shows("PHOTO"))
        phone.waitFor(3_000) { false }
        rule.onNodeWithText("PHOTO").performClick()
        check(shows("ARCHIVE"))
        rule.onNodeWithText("ARCHIVE").performClick()
        check(shows(OfflinePolicy.QUEUED_MESSAGE))
        assertEquals(1, services.outbox.pending().size)

        phone.setOnline(true) // the view model kicks OutboxWorker, which WorkManager runs now
        assertTrue(phone.waitFor(30_000) { services.outbox.pending().isEmpty() })
        rule.onNodeWithText("See what's waiting").performClick()
        check(shows("Verified"))
        assertTrue(services.captureStore.list().single().tier >= 1)
    }

    @Test fun anEmptyPoolFailsWithItsOwnWords() {
        assertTrue(phone.waitFor { services.noncePool.usableCount() > 0 })
        while (services.noncePool.take() != null) continue
        phone.setOnline(false)
        check(shows("PHOTO"))
        rule.onNodeWithText("PHOTO").performClick()
        check(shows("no offline captures ready", substring = true))
    }
}
