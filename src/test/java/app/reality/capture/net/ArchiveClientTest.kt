/*
 * Tests ArchiveClient against a local HttpServer and tests its companion helpers without a
 * network. classifyArchive maps status, body and Retry-After to an UploadOutcome, and
 * isPermanentRefusal, serverMessage and parseArchiveResult are checked one rule at a time. The
 * server records each request in seen and answers with whatever status, body and headers the test
 * set beforehand. Network tests can therefore assert both what was sent and how the reply was
 * read. Each test gets a fresh server on a free port, stopped afterwards.
 */
package app.reality.capture.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.net.ArchiveClient.Companion.classifyArchive
import app.reality.capture.net.ArchiveClient.Companion.isPermanentRefusal
import app.reality.capture.net.ArchiveClient.Companion.parseArchiveResult
import app.reality.capture.net.ArchiveClient.Companion.serverMessage
import app.reality.capture.net.ArchiveClient.Companion.sha256Hex
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArchiveClientTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * One recorded request: the method, the path still percent-encoded, and each header's first
     * value under a lowercase name so lookups ignore the client's casing.
     */
    private class Seen(val method: String, val rawPath: String, val headers: Map<String, String?>)

    /**
     * The handler runs on the server's threads, so the log is copy-on-write and the reply settings
     * below are volatile.
     */
    private val seen = CopyOnWriteArrayList<Seen>()
    @Volatile private var status = 200
    @Volatile private var reply = "{}"
    @Volatile private var replyHeaders = mapOf<String, String>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before fun start() {
        // Port 0 lets the system pick a free port, read back into base once the server has
        // started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.requestBody.readBytes()
            seen += Seen(ex.requestMethod, ex.requestURI.rawPath,
                ex.requestHeaders.keys.associate { it.lowercase() to ex.requestHeaders.getFirst(it) })
            replyHeaders.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val bytes = reply.toByteArray()
            // -1 tells HttpServer there is no body; a length of 0 would mean a chunked body
            // instead.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After fun stop() = server.stop(0)

    private val receipt = """{"entry_id":"e1","tier":1,"tier_reason":null,"duplicate":true}"""

    // ----- classifyArchive -----

    @Test fun goodReceiptIsArchived() {
        // A readable receipt under 201 is Archived with its fields.
        assertEquals(UploadOutcome.Archived(ArchiveResult("e1", 1, null, duplicate = true)),
            classifyArchive(201, receipt, null))
    }

    @Test fun unreadableSuccessBodyIsNetworkTransient() {
        for (body in listOf("<html>portal</html>", """{"tier":1}""")) {
            // A success status whose body is HTML or lacks entry_id reads as a network failure and
            // keeps code 200.
            val o = classifyArchive(200, body, null) as UploadOutcome.Transient
            assertTrue(o.network)
            assertEquals(200, o.code)
        }
    }

    @Test fun goneIsWithdrawn() {
        assertEquals(UploadOutcome.Withdrawn, classifyArchive(410, """{"detail":"withdrawn"}""", null))
    }

    @Test fun permanentCodesRefuseWithServerMessageWhateverTheBody() {
        // 422 uses the detail and ignores the Retry-After of "5"; 413 with an HTML body still
        // refuses, with an empty message because serverMessage drops HTML.
        assertEquals(UploadOutcome.Permanent(422, "bad attestation"),
            classifyArchive(422, """{"detail":"bad attestation"}""", "5"))
        assertEquals(UploadOutcome.Permanent(413, ""), classifyArchive(413, "<html>too big</html>", null))
    }

    @Test fun forbiddenIsPermanentOnlyWithJsonDetail() {
        // 403 refuses for good only when the body is JSON with a detail; an HTML 403 stays
        // transient as "HTTP 403".
        assertEquals(UploadOutcome.Permanent(403, "not yours"),
            classifyArchive(403, """{"detail":"not yours"}""", null))
        val html = classifyArchive(403, "<html>blocked</html>", null) as UploadOutcome.Transient
        assertEquals("HTTP 403", html.reason)
        assertEquals(403, html.code)
    }

    @Test fun unauthorizedHintsClockSkewOnlyForStaleTimestamp() {
        // Only the detail stale_timestamp marks a 401 as a likely clock problem; the other 401 is
        // neither that nor a network failure.
        val stale = classifyArchive(401, """{"detail":"stale_timestamp"}""", null) as UploadOutcome.Transient
        assertTrue(stale.clockSkewLikely)
        assertEquals("the archive did not accept this phone's signature: stale_timestamp", stale.reason)
        val other = classifyArchive(401, """{"detail":"bad signature"}""", null) as UploadOutcome.Transient
        assertFalse(other.clockSkewLikely)
        assertFalse(other.network)
    }

    @Test fun rateLimitAndBusyCarryRetryAfterSeconds() {
        // Retry-After is read as whole seconds with spaces trimmed, so " 12 " gives 12; an
        // HTTP-date form gives null.
        assertEquals(UploadOutcome.Transient("rate limited", 429, 12), classifyArchive(429, "", " 12 "))
        assertEquals(UploadOutcome.Transient("archive busy", 503, 12), classifyArchive(503, "<html/>", "12"))
        val date = classifyArchive(503, "", "Wed, 21 Oct 2015 07:28:00 GMT") as UploadOutcome.Transient
        assertNull(date.retryAfterS)
    }

    @Test fun otherStatusIsTransientWithCodeAndMessage() {
        // Other codes read "HTTP <code>: <message>".
        assertEquals(UploadOutcome.Transient("HTTP 500: boom", 500, null),
            classifyArchive(500, """{"detail":"boom"}""", null))
    }

    @Test fun isPermanentRefusalNeedsPermanentCodeAndDetailForArchiveOnlyCodes() {
        // 500 is not permanent; 409 is, whatever the body; 404 needs a JSON detail, found after
        // surrounding spaces are trimmed, and an error key does not count.
        assertFalse(isPermanentRefusal(500, """{"detail":"x"}"""))
        assertTrue(isPermanentRefusal(409, "not json"))
        assertTrue(isPermanentRefusal(404, """  {"detail":"no such entry"}  """))
        assertFalse(isPermanentRefusal(404, """{"error":"no such entry"}"""))
    }

    // ----- serverMessage / parseArchiveResult -----

    @Test fun serverMessageReadsDetailStringOrJoinsMsgArray() {
        // A detail string is trimmed, a detail array joins its non-empty msg values with "; "
        // skipping items without one, other text passes through and blank text gives "".
        assertEquals("too old", serverMessage(""" {"detail":"too old"} """))
        assertEquals("a; b", serverMessage("""{"detail":[{"msg":"a"},{},{"msg":""},{"msg":"b"}]}"""))
        assertEquals("plain text", serverMessage("plain text"))
        assertEquals("", serverMessage("   "))
    }

    @Test fun serverMessageDropsHtmlAndCutsAt200() {
        // An HTML body gives "" even after leading spaces, and long messages, plain or from
        // detail, are cut to 200 characters.
        assertEquals("", serverMessage("  <html><body>error</body></html>"))
        assertEquals("x".repeat(200), serverMessage("x".repeat(500)))
        assertEquals("y".repeat(200), serverMessage(JSONObject().put("detail", "y".repeat(300)).toString()))
    }

    @Test fun parseArchiveResultReadsCaptureWindowLeniently() {
        // Window bounds may be integers or decimals and come back as doubles, 10 becoming 10.0.
        val full = parseArchiveResult(JSONObject(
            """{"entry_id":"e","tier":2,"tier_reason":"r","offline":true,"capture_window":{"not_before":10,"not_after":20.5}}"""))
        assertEquals(ArchiveResult("e", 2, "r", false, true, 10.0, 20.5), full)
        val partial = parseArchiveResult(JSONObject(
            """{"entry_id":"e","tier":2,"capture_window":{"not_before":null,"not_after":"soon"}}"""))
        assertNull(partial.captureNotBefore)
        assertNull(partial.captureNotAfter)
        assertNull(parseArchiveResult(JSONObject("""{"entry_id":"e","tier":2}""")).captureNotAfter)
    }

    // ----- network -----

    @Test fun uploadOfMissingFileIsRefusedLocallyWithoutARequest() {
        // A missing file is refused with code 0 before any connection, so seen stays empty.
        val o = ArchiveClient(base).uploadOutcome(File(tmp.root, "gone.mp4"), "id", null)
        assertEquals(0, (o as UploadOutcome.Permanent).code)
        assertTrue(seen.isEmpty())
    }

    @Test fun uploadToDeadPortIsNetworkTransient() {
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so the
        // connection fails.
        val port = ServerSocket(0).use { it.localPort }
        val video = tmp.newFile("v.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val o = ArchiveClient("http://127.0.0.1:$port").uploadOutcome(video, "id", null)
        assertTrue((o as UploadOutcome.Transient).network)
    }

    @Test fun uploadSendsBearerTokenAndPassesRetryAfterThrough() {
        status = 503; reply = ""; replyHeaders = mapOf("Retry-After" to "12")
        val video = tmp.newFile("v.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val o = ArchiveClient(base, writeToken = "tok").uploadOutcome(video, "id", "{}")
        assertEquals(UploadOutcome.Transient("archive busy", 503, 12), o)
        // The write token goes out as a bearer token, and uploads go to /archive.
        assertEquals("Bearer tok", seen.single().headers["authorization"])
        assertEquals("/archive", seen.single().rawPath)
    }

    @Test fun deleteEntryMapsStatuses() {
        // The sign function returns the message unchanged; only the status mapping matters here.
        val client = ArchiveClient(base, deviceAuth = DeviceAuth("dev") { it })
        for ((code, want) in listOf(
            200 to EntryDeleteOutcome.DELETED, 403 to EntryDeleteOutcome.NOT_OWNER,
            404 to EntryDeleteOutcome.ALREADY_GONE, 410 to EntryDeleteOutcome.ALREADY_GONE,
        )) {
            status = code
            // The status is in the failure message, so a wrong mapping names its code.
            assertEquals("HTTP $code", want, client.deleteEntry("e1"))
        }
        status = 500
        // 500 is not mapped and throws DeleteRefusedException carrying the status.
        assertEquals(500, assertThrows(DeleteRefusedException::class.java) { client.deleteEntry("e1") }.code)
    }

    @Test fun deleteEntryWithoutDeviceAuthSendsNothing() {
        // Without DeviceAuth, deleteEntry throws NotEnrolledException before sending, even with a
        // write token.
        assertThrows(NotEnrolledException::class.java) { ArchiveClient(base, "tok").deleteEntry("e1") }
        assertTrue(seen.isEmpty())
    }

    @Test fun deleteEntrySignsMethodEncodedPathDeviceTimestampAndBodyDigest() {
        // SHA-256 as the sign function makes the expected signature header computable here.
        val sign = { m: ByteArray -> sha256(m) }
        val before = System.currentTimeMillis() / 1000
        // A space in the id checks that the path is percent-encoded before it is signed.
        ArchiveClient(base, "tok", DeviceAuth("dev", sign)).deleteEntry("a b")
        val req = seen.single()
        assertEquals("DELETE", req.method)
        assertEquals("/entry/a%20b", req.rawPath)
        assertEquals("dev", req.headers["x-device-id"])
        // The device-signed request carries no bearer token even though "tok" was given.
        assertNull(req.headers["authorization"])
        val ts = req.headers["x-timestamp"]!!
        // The timestamp is in Unix seconds, at most 5 s after the test began.
        assertTrue(ts.toLong() in before..before + 5)
        // The signed text joins method, encoded path, device id, timestamp and the SHA-256 hex of
        // the empty body with "|", and the header holds the signature in lowercase hex.
        val message = "DELETE|/entry/a%20b|dev|$ts|${sha256Hex(ByteArray(0))}"
        assertEquals(hex(sign(message.toByteArray())), req.headers["x-device-signature"])
    }

    private fun sha256(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
