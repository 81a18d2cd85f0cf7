package app.reality.capture.store

import java.io.File
import org.json.JSONObject

/** Persists the current identity as JSON in [file]. */
class IdentityStore(private val file: File) {

    /** The stored identity, or "" when none is stored or the file can't be read. */
    fun load(): String =
        runCatching { JSONObject(file.readText()).optString("identity", "") }.getOrDefault("")

    /**
     * Creates missing parent directories so the first save succeeds; each save replaces the whole
     * file.
     */
    fun save(identity: String) {
        file.parentFile?.mkdirs()
        file.writeText(JSONObject().put("identity", identity).toString())
    }
}
