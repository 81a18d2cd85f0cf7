package app.reality.capture.net

import java.io.IOException

/** The archive refused a deletion; [code] is the HTTP status it answered with. */
class DeleteRefusedException(val code: Int, body: String) :
    IOException("delete failed: HTTP $code: $body")
