/*
 * Covers capture without a network. A photo taken offline is queued in the outbox with its offline
 * flag and is archived once the phone is back online. With the pool emptied first, the photo
 * button explains that no offline captures are ready.
 */
package app.reality.capture

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.offline.OfflinePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OfflineCaptureTest : AppTest() {
    @Test fun anOfflinePhotoWaitsInTheOutboxAndIsArchivedOnceTheNetworkIsBack() {
        // At start the phone enrols and fills its offline pool.
        assertTrue(phone.waitFor { services.noncePool.usableCount() > 0 })
        phone.setOnline(false)
        takePhoto()
        tap("ARCHIVE")
        check(shows(OfflinePolicy.QUEUED_MESSAGE))
        assertTrue(services.outbox.pending().single().offline)

        phone.setOnline(true) // the view model kicks OutboxWorker, which WorkManager runs now
        // Allows up to 30 s for the worker to empty the outbox.
        assertTrue(phone.waitFor(30_000) { services.outbox.pending().isEmpty() })
        tap("See what's waiting")
        check(shows("Verified"))
        assertEquals(1, services.captureStore.list().single().tier)
    }

    @Test fun anEmptyPoolFailsWithItsOwnWords() {
        assertTrue(phone.waitFor { services.noncePool.usableCount() > 0 })
        // take returns null once nothing usable is left.
        while (services.noncePool.take() != null) continue
        phone.setOnline(false)
        check(shows("PHOTO"))
        tap("PHOTO")
        check(shows("no offline captures ready", substring = true))
    }
}
