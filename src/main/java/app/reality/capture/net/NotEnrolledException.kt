package app.reality.capture.net

import java.io.IOException

/** Thrown when a deletion is attempted without an enrolled device identity. */
class NotEnrolledException : IOException("no enrolled device identity; deletion must be device-signed")
