package app.reality.capture.net

import java.io.IOException

/** A 2xx body that doesn't parse, e.g. a captive portal's page: treated like being offline. */
class UnreadableResponseException(what: String, cause: Throwable) :
    IOException("unreadable $what response", cause)
