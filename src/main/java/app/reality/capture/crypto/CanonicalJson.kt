package app.reality.capture.crypto

/**
 * Canonical JSON for signing: the same value always encodes to the same text.
 *
 * Rules:
 *  - object keys must be printable ASCII strings and are sorted lexicographically
 *    (by UTF-16 code unit)
 *  - no insignificant whitespace
 *  - strings as JSON text: printable ASCII passes through (escaping `"` and `\`),
 *    the short control-character forms are used where they exist, and all other
 *    UTF-16 units become `\uXXXX` lowercase hex
 *  - integers as base-10 text; floats are forbidden
 *  - booleans as true/false, null as null
 */
object CanonicalJson {
    /**
     * Nested values are encoded recursively, so a float or an unsupported type anywhere inside a
     * Map or List makes the whole call throw IllegalArgumentException.
     */
    fun encode(value: Any?): String = buildString { write(value) }

    private fun StringBuilder.write(value: Any?) {
        when (value) {
            null -> append("null")
            is Boolean -> append(if (value) "true" else "false")
            is Int -> append(value)
            is Long -> append(value)
            is String -> append(encodeString(value))
            is Map<*, *> -> {
                // Every key is checked before sorting, so one bad key fails the encode and no
                // partial text is produced.
                val entries = value.entries.map { (k, v) ->
                    require(k is String) { "keys must be strings" }
                    require(k.all { it.code in 0x20..0x7E }) { "keys must be printable ASCII: $k" }
                    k to v
                }.sortedBy { it.first }
                // Sorting compares the raw key strings, not their escaped form. Map keys are
                // distinct, so the order is total.
                entries.joinTo(this, separator = ",", prefix = "{", postfix = "}") { (k, v) ->
                    encodeString(k) + ":" + encode(v)
                }
            }
            is List<*> -> value.joinTo(this, separator = ",", prefix = "[", postfix = "]") { encode(it) }
            is Double, is Float -> throw IllegalArgumentException(
                "floats are forbidden in attestations",
            )
            else -> throw IllegalArgumentException("unsupported type: ${value::class}")
        }
    }

    private fun encodeString(s: String): String {
        val sb = StringBuilder("\"")
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                in '\u0020'..'\u007E' -> sb.append(ch)
                else -> sb.append("\\u%04x".format(ch.code))
            }
        }
        return sb.append("\"").toString()
    }
}
