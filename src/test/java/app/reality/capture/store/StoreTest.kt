package app.reality.capture.store

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.crypto.AttestedKey
import app.reality.capture.enroll.DeviceEnrollment
import app.reality.capture.enroll.DeviceKeyProvider
import app.reality.capture.net.ArchiveClient
import app.reality.capture.ui.OnboardingState
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import stubs.archive.ArchiveStubServer

@RunWith(AndroidJUnit4::class)
class StoreTest {
    @get:Rule val tmp = TemporaryFolder()

    // ----- CaptureStore -----

    private fun media(name: String, bytes: Int = 5) = tmp.newFile(name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }

    @Test fun saveMovesMediaByRename() {
        var renames = 0
        // The injected function counts its calls and then does a real File.renameTo, so the test
        // checks that exactly one move happened.
        val store = CaptureStore(tmp.newFolder("caps")) { a, b -> renames++; a.renameTo(b) }
        val src = media("shot.JPG")
        val rec = store.save(src, "e1", 1, "id", "t0", 42, byteArrayOf(1))
        assertEquals(1, renames)
        assertFalse(src.exists())
        assertEquals("image", rec.mediaType)
        // The source ".JPG" is expected back as "media.jpg", with the extension lowercased. The
        // media type follows the numeric argument: 1 gives image here, and 2 gives video in the
        // next test even for a .jpeg.
        assertEquals("media.jpg", rec.media.name)
        assertEquals(5L, rec.sizeBytes)
        assertTrue(rec.thumb.exists())
        assertEquals(rec, store.get("e1"))
    }

    @Test fun saveCopiesAndDeletesSourceWhenRenameFails() {
        // Rename always reports failure, so save must copy the bytes (7 of them) and then delete
        // the source itself.
        val store = CaptureStore(tmp.newFolder("caps")) { _, _ -> false }
        val src = media("clip.jpeg", 7)
        val rec = store.save(src, "e1", 2, "id", null, 42, null)
        assertFalse(src.exists())
        assertEquals("video", rec.mediaType)
        assertEquals(7L, rec.media.length())
        assertEquals(7L, rec.sizeBytes)
        assertNull(rec.capturedAt)
        // With a null final argument, no thumbnail file is expected. The test above passes one
        // byte and expects one.
        assertFalse(rec.thumb.exists())
    }

    @Test fun listIsNewestFirstSkipsUnreadableAndDeleteRemoves() {
        val root = tmp.newFolder("caps")
        val store = CaptureStore(root)
        store.save(media("a.mp4"), "old", 1, "id", null, 100, null)
        store.save(media("b.mp4"), "new", 1, "id", null, 300, null)
        store.save(media("c.mp4"), "mid", 1, "id", null, 200, null)
        // Truncated JSON and a folder without meta.json must both be skipped by list, not make it
        // fail.
        File(root, "bad").mkdirs(); File(root, "bad/meta.json").writeText("{\"entryId\":\"bad\"")
        File(root, "empty").mkdirs()
        // The order follows the 100/300/200 argument from highest to lowest: 300 is new, 200 is
        // mid, 100 is old.
        assertEquals(listOf("new", "mid", "old"), store.list().map { it.entryId })
        store.delete("mid")
        assertNull(store.get("mid"))
        assertEquals(listOf("new", "old"), store.list().map { it.entryId })
    }

    // ----- IdentityStore / OnboardingState -----

    @Test fun identityStoreReadsMissingOrCorruptFileAsEmpty() {
        // The parent folder "sub" does not exist yet, so save has to create it.
        val file = File(tmp.root, "sub/identity.json")
        val store = IdentityStore(file)
        assertEquals("", store.load())
        store.save("abc")
        assertEquals("abc", store.load())
        file.writeText("garbage")
        assertEquals("", store.load())
    }

    @Test fun onboardingStateIsUnseenWhenMissingOrCorrupt() {
        val file = File(tmp.root, "sub/onboarding.json")
        val state = OnboardingState(file)
        assertFalse(state.seen())
        state.markSeen()
        assertTrue(state.seen())
        // Truncated JSON reads as unseen, the same as a missing file.
        file.writeText("{\"seen\":")
        assertFalse(state.seen())
        state.markSeen(); state.reset()
        assertFalse(state.seen())
    }

    // ----- DeviceEnrollment -----

    private class FakeKeys : DeviceKeyProvider {
        val present = mutableSetOf<String>()
        var generated = 0
        override fun hasKey(alias: String) = alias in present
        override fun generate(alias: String, nonceHex: String): AttestedKey {
            generated++
            present += alias
            val pub = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public as ECPublicKey
            // Padding each coordinate to 64 hex digits keeps the point at 130 hex characters (65
            // bytes), even when a coordinate starts with zero bytes.
            fun coord(b: BigInteger) = b.toString(16).padStart(64, '0')
            return AttestedKey(alias, "04" + coord(pub.w.affineX) + coord(pub.w.affineY), emptyList(), "software")
        }
    }

    /**
     * Port 0 lets the OS pick a free port. baseUrl reads back the port it chose.
     */
    private val server = ArchiveStubServer(0).start()
    private val keys = FakeKeys()
    /**
     * This is lazy because tmp.root is only usable once the TemporaryFolder rule has run, after
     * field initialisers.
     */
    private val stateFile by lazy { File(tmp.root, "device.json") }
    private val enrollment by lazy { DeviceEnrollment(stateFile, ArchiveClient(server.baseUrl), keys) }

    @After fun stopServer() = server.stop()

    private fun storedId() = JSONObject(stateFile.readText()).getString("device_id")

    @Test fun corruptStateEnrollsAgain() {
        stateFile.writeText("{\"device_id\":")
        // The key exists but the state file is unreadable, so current() is null and enrolling
        // still generates one new key.
        keys.present += "rialiti-device-key"
        assertNull(enrollment.current())
        val device = enrollment.currentOrEnroll()
        assertEquals(1, keys.generated)
        assertEquals(device.deviceId, storedId())
        assertEquals("software", enrollment.current()?.securityLevel)
    }

    @Test fun missingKeyEnrollsAgain() {
        // The state is readable but no key holds the alias, so enrollment replaces the id "old".
        stateFile.writeText("""{"device_id":"old","security_level":"tee"}""")
        val device = enrollment.currentOrEnroll()
        assertEquals(1, keys.generated)
        assertNotEquals("old", device.deviceId)
        assertEquals(device.deviceId, storedId())
    }

    @Test fun existingStateWithKeyIsKept() {
        stateFile.writeText("""{"device_id":"old","security_level":"tee"}""")
        // State and key are both present, so nothing is generated and the stored id stays "old".
        keys.present += "rialiti-device-key"
        assertEquals("old", enrollment.currentOrEnroll().deviceId)
        assertEquals(0, keys.generated)
        assertEquals("old", storedId())
    }
}
