/*
 * Walks every drawer entry in one pass. The identity field is saved to identity.json after typing
 * stops, and the how-it-works page shows the privacy summary. Outside pages and mail leave as
 * intents read back with nextIntent. The feedback dialog copies the support address and confirms
 * with a toast, and the walkthrough can be replayed.
 */
package app.reality.capture

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.store.IdentityStore
import app.reality.capture.ui.PRIVACY_SUMMARY
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class DrawerTest : AppTest() {
    @Test fun theDrawerKeepsTheIdentityAndOpensEachPlace() {
        openDrawer()
        rule.onNodeWithText("Identity").performTextInput("alice")
        phone.waitFor(1_000) { false } // the 400 ms after typing stops
        assertEquals("alice", IdentityStore(File(phone.app.filesDir, "identity.json")).load())

        tap("How it works")
        check(shows(PRIVACY_SUMMARY))
        tap("‹ Back")
        openDrawer()
        // The entry may lie below the drawer's visible area, so it is scrolled into view before
        // the tap.
        rule.onNodeWithText("Privacy policy").performScrollTo()
        tap("Privacy policy")
        assertEquals(Intent.ACTION_VIEW, nextIntent()?.action)
        openDrawer()
        tap("Verify a photo")
        assertEquals("https://check.verify.example", nextIntent()?.data.toString())

        openDrawer()
        tap("Send feedback")
        tap("Copy message")
        // Reads the first item of the system clipboard, where "Copy message" put the address.
        val clip = phone.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("support@verify.example", clip.getItemAt(0).text)
        assertEquals("Copied support@verify.example", ShadowToast.getTextOfLatestToast())
        tap("Send message...")
        assertEquals("mailto", nextIntent()?.data?.scheme)
        tap("Cancel")

        openDrawer()
        tap("Replay walkthrough")
        check(shows("Proof it came from a real camera"))
    }
}
