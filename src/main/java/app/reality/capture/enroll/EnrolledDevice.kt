package app.reality.capture.enroll

/** Persisted enrollment identity. */
data class EnrolledDevice(
    val deviceId: String,
    val securityLevel: String,
)
