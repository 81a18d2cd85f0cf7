/*
 * An open IOException that keeps a status code and a body, which defaults to empty.
 */
package app.reality.capture.net

import java.io.IOException

open class HttpStatusException(val code: Int, message: String, val body: String = "") : IOException(message)
