package app.reality.capture.ui

import java.io.File
import org.json.JSONObject

/**
 * One-shot onboarding flag, stored as a small JSON file. The absence of the file means the
 * onboarding has not been seen yet.
 */
class OnboardingState(private val file: File) {

    /** True once the flag has been persisted; false if the file is missing or unreadable. */
    fun seen(): Boolean = try {
        // A missing key or a non-boolean value reads as not seen.
        JSONObject(file.readText()).optBoolean(KEY_SEEN, false)
    } catch (_: Throwable) {
        false
    }

    /** Persist the flag. Idempotent — safe to call again. */
    fun markSeen() {
        // Creates missing parent directories so the first write does not fail.
        file.parentFile?.mkdirs()
        file.writeText(JSONObject().put(KEY_SEEN, true).toString())
    }

    /** Clear the flag by deleting its file. */
    fun reset() {
        file.delete()
    }

    private companion object {
        const val KEY_SEEN = "seen"
    }
}
