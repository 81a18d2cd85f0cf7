/*
 * Holds one entry's id and session label, plus a nullable device model and thumbnail.
 */
package app.reality.capture.net

data class CalibCapture(val entryId: String, val sessionLabel: String,
                        val deviceModel: String?, val thumbnailB64: String?)
