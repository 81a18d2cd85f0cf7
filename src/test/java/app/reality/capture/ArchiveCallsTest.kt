package app.reality.capture

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.crypto.AttestationBuilder
import app.reality.capture.crypto.AttestationSigner
import app.reality.capture.net.ArchiveClient
import app.reality.capture.net.DeviceAuth
import app.reality.capture.net.EntryDeleteOutcome
import app.reality.capture.net.UploadOutcome
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Phone

@RunWith(AndroidJUnit4::class)
class ArchiveCallsTest {
    @get:Rule val phone = Phone()

    @Test fun everyPublicCallWorksAgainstTheArchive() {
        val bare = ArchiveClient(phone.archive.baseUrl)
        val enrolChallenge = bare.fetchEnrollChallenge()
        val deviceKey = AttestationSigner.generatePersistent(AttestationSigner.DEVICE_KEY_ALIAS, enrolChallenge.nonce)
        val deviceId = bare.enroll(deviceKey.publicKeyHex, deviceKey.certChainBase64, enrolChallenge.nonce)
        val client = ArchiveClient(phone.archive.baseUrl, deviceAuth = DeviceAuth(deviceId) {
            AttestationSigner.sign(AttestationSigner.DEVICE_KEY_ALIAS, it)
        })

        assertTrue(client.fetchOfflineNonces().nonces.isNotEmpty())
        val clip = File(phone.app.cacheDir, "capture-1.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        fun attested(): String {
            val challenge = client.fetchChallenge()
            val key = AttestationSigner.generate(challenge.nonce)
            val sha = MessageDigest.getInstance("SHA-256").digest(clip.readBytes()).joinToString("") { "%02x".format(it) }
            return AttestationBuilder.build(challenge.sessionId, challenge.nonce, sha, "phone", key, "2026-01-01T00:00:00Z") {
                AttestationSigner.sign(key.alias, it)
            }.also { AttestationSigner.delete(key.alias) }
        }
        val first = client.upload(clip, "alice", attested())
        assertEquals(1, first.tier)
        val again = client.uploadOutcome(clip, "alice", attested()) as UploadOutcome.Archived
        assertTrue(again.result.duplicate)

        assertEquals(EntryDeleteOutcome.DELETED, client.deleteEntry(first.entryId))
        assertEquals(EntryDeleteOutcome.ALREADY_GONE, client.deleteEntry(first.entryId))
        assertTrue(client.fetchCalibCaptures(null).captures.isEmpty())
        assertEquals(0, client.deleteMyCalibData())
    }
}
