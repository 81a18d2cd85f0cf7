/*
 * Pairs a device id with signFn, which maps one byte array to another.
 */
package app.reality.capture.net

data class DeviceAuth(val deviceId: String, val signFn: (ByteArray) -> ByteArray)
