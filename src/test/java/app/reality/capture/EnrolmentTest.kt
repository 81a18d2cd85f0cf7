/*
 * Exercises AppServices directly. Pool top-ups do nothing until the phone is enrolled. Enrolment
 * writes enrollment.json once, and later calls leave that file unchanged. After enrolment, top-ups
 * fill the nonce pool, skip the fetch while the pool is not low and fetch again once it is.
 */
package app.reality.capture

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.net.EntryDeleteOutcome
import app.reality.capture.offline.AppServices
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Phone

@RunWith(AndroidJUnit4::class)
class EnrolmentTest {
    @get:Rule val phone = Phone()

    @Test fun thePhoneEnrolsOnceSignsItsRequestsAndKeepsItsPoolTopped() {
        val services = AppServices.get(phone.app)
        services.topUpPool(true) // not enrolled yet: nothing to sign the fetch with
        assertEquals(0, services.noncePool.usableCount())
        assertTrue(services.ensureEnrolled())
        val state = File(phone.app.filesDir, "enrollment.json").readText()
        // A second call finds the enrolment done and must not rewrite its state, which the file
        // comparison proves.
        assertTrue(services.ensureEnrolled())
        assertEquals(state, File(phone.app.filesDir, "enrollment.json").readText())
        // Device-signed now: an unsigned client could not ask for a deletion at all.
        assertEquals(EntryDeleteOutcome.ALREADY_GONE, services.archiveClient().deleteEntry("none"))

        services.topUpPool(true)
        assertTrue(services.noncePool.usableCount() > 3)
        val pool = File(phone.app.filesDir, "nonce-pool.json")
        val full = pool.readText()
        services.topUpPool(false) // not running low: no fetch
        assertEquals(full, pool.readText())
        // Taking nonces until fewer than three stay usable makes the pool low, so the next top-up
        // with false must rewrite nonce-pool.json.
        while (services.noncePool.usableCount() >= 3) services.noncePool.take()
        val low = pool.readText()
        Thread.sleep(5)
        services.topUpPool(false)
        assertNotEquals(low, pool.readText())
    }
}
