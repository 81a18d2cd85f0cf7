package app.reality.capture

/** The About sheet's contact and privacy links. Build-time constants. */
object Support {
    const val EMAIL = "support@app.example"
    const val PRIVACY_URL = "https://www.app.example/privacy/"

    /**
     * Spaces in the subject are written as %20. For example, 1.2 gives
     * "ExampleApp%20feedback%20(1.2)".
     */
    fun feedbackMailto(versionName: String): String =
        "mailto:$EMAIL?subject=ExampleApp%20feedback%20($versionName)"
}
