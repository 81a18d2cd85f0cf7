/*
 * Groups a list of captures with a transports list that may be null.
 */
package app.reality.capture.net

data class CalibCatalog(val captures: List<CalibCapture>, val transports: List<String>?)
