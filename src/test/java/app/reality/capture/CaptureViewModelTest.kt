/*
 * Checks that the view model loads a saved identity, writes typed changes only after a quiet
 * spell, and writes at once when flushed, reading each result back through an IdentityStore on the
 * same file.
 */
package app.reality.capture

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.store.IdentityStore
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.Phone

@RunWith(AndroidJUnit4::class)
class CaptureViewModelTest {
    @get:Rule val phone = Phone()
    private val saved get() = IdentityStore(File(phone.app.filesDir, "identity.json"))

    /** Runs what is due on the main thread, for [ms] of real time, without moving its clock. */
    private fun settle() = repeat(30) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }

    @Test fun theIdentityIsRestoredSavedAfterTypingStopsAndFlushedAtOnce() {
        saved.save("carol")
        val vm = CaptureViewModel(phone.app)
        settle()
        assertEquals("carol", vm.identity)

        vm.updateIdentity("a")
        vm.updateIdentity("ab")
        // Moves the looper clock 399 ms, just short of the quiet spell, so the file must still
        // hold "carol"; the next 2 ms push past it, and only the last value "ab" is written.
        ShadowLooper.idleMainLooper(399, TimeUnit.MILLISECONDS)
        settle()
        assertEquals("carol", saved.load())
        ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS)
        settle()
        assertEquals("ab", saved.load())

        vm.updateIdentity("abc")
        // flushIdentity writes the pending value without waiting for the quiet spell.
        vm.flushIdentity()
        settle()
        assertEquals("abc", saved.load())
    }
}
