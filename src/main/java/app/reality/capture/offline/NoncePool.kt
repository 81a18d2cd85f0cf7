package app.reality.capture.offline

import app.reality.capture.net.OfflineNonceBatch
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-backed pool of single-use upload nonces.
 *
 * Nonces are taken one at a time; a taken nonce is recorded as spent and the
 * shrunken pool is persisted before it is returned. Spent nonces are
 * remembered for [SPENT_KEEP_MS] so a later [merge] cannot re-import them.
 * All access runs under one process-wide lock, and the file is written via
 * [atomicWrite].
 */
class NoncePool(
    private val file: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** Take the next usable nonce, or null when the pool has none. */
    fun take(): PooledNonce? = synchronized(LOCK) {
        val state = load()
        val now = clock()
        val candidates = state.nonces.filter { it.usableNow(now) }
            .sortedBy { it.issuedAt }
        val chosen = candidates.firstOrNull()
        // Built from the usable candidates, not all stored nonces, so expired entries are dropped
        // by the same save that spends the chosen one.
        val remaining = candidates.filterNot { it.nonce == chosen?.nonce }
        val spent = if (chosen == null) state.spent
        else state.spent + (chosen.nonce to now)
        // Skip the write when nothing was taken and nothing expired, so a read-only call leaves
        // the file untouched.
        if (chosen != null || remaining.size != state.nonces.size) {
            save(State(remaining, prune(spent, now)))
        }
        chosen
    }

    /**
     * Replace the pool with a fresh batch. Nonces already recorded as spent or
     * listed in [held] are not imported; duplicates and nonces that are no
     * longer usable are dropped.
     */
    fun merge(batch: OfflineNonceBatch, held: Set<String> = emptySet()) {
        synchronized(LOCK) {
            val state = load()
            val now = clock()
            val spent = prune(state.spent, now)
            val merged = batch.nonces
                .filterNot { spent.containsKey(it.nonce) || held.contains(it.nonce) }
                .distinctBy { it.nonce }
                .map {
                    PooledNonce(
                        nonce = it.nonce,
                        issuedAt = it.issuedAt,
                        useBy = it.useBy,
                        uploadBy = it.uploadBy,
                        serverTime = batch.serverTime,
                        fetchedLocalMs = now,
                    )
                }
                // Keep only nonces that are usable right now.
                .filter { it.usableNow(now) }
                .sortedBy { it.issuedAt }
            // The batch replaces the stored nonces outright; only the pruned spent record is
            // carried over.
            save(State(merged, spent))
        }
    }

    /**
     * Return one taken nonce without spending it. True = it is back in the
     * pool; false = it is no longer usable and was dropped.
     */
    fun giveBack(n: PooledNonce): Boolean = synchronized(LOCK) {
        val state = load()
        val now = clock()
        // Un-spend the nonce so it can be taken again, and so a later merge may re-import it.
        val spent = prune(state.spent - n.nonce, now)
        val usable = n.usableNow(now)
        // Drop any stored copy first so the returned nonce is never listed twice.
        val entries = state.nonces
            .filterNot { it.nonce == n.nonce }
            .filter { it.usableNow(now) } +
            (if (usable) listOf(n) else emptyList())
        save(State(entries.sortedBy { it.issuedAt }, spent))
        usable
    }

    /** Usable nonces left in the pool. */
    fun usableCount(): Int = synchronized(LOCK) {
        val now = clock()
        load().nonces.count { it.usableNow(now) }
    }

    /** How many spent nonces the pool still remembers. */
    internal fun spentCount(): Int = synchronized(LOCK) { load().spent.size }

    // Exclusive bound: at exactly the limit the nonce is no longer usable.
    private fun PooledNonce.usableNow(now: Long): Boolean = now < usableUntilLocalMs

    // ----- persistence ----------------------------------------------------

    private data class State(
        val nonces: List<PooledNonce>,
        val spent: Map<String, Long>, // nonce -> locally-spent-at millis
    )

    private fun load(): State {
        /**
         * A missing file is an empty pool, the same as an unreadable one.
         */
        if (!file.exists()) return EMPTY
        return try {
            val obj = JSONObject(file.readText())
            val arr = obj.optJSONArray("nonces") ?: JSONArray()
            val nonces = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                PooledNonce(
                    nonce = o.getString("nonce"),
                    issuedAt = o.getDouble("issued_at"),
                    useBy = o.getDouble("use_by"),
                    uploadBy = o.getDouble("upload_by"),
                    serverTime = o.getDouble("server_time"),
                    fetchedLocalMs = o.getLong("fetched_local_ms"),
                )
            }
            val spentObj = obj.optJSONObject("spent") ?: JSONObject()
            // Keeps the file's key order for the spent record.
            val spent = linkedMapOf<String, Long>()
            spentObj.keys().asSequence().forEach { key ->
                spent[key] = spentObj.getLong(key)
            }
            State(nonces, spent)
        } catch (e: Throwable) {
            // An unreadable file is treated as an empty pool.
            EMPTY
        }
    }

    private fun save(s: State) {
        val obj = JSONObject().put("version", 1).put(
            "nonces",
            JSONArray().apply {
                s.nonces.forEach {
                    put(
                        JSONObject()
                            .put("nonce", it.nonce)
                            .put("issued_at", it.issuedAt)
                            .put("use_by", it.useBy)
                            .put("upload_by", it.uploadBy)
                            .put("server_time", it.serverTime)
                            .put("fetched_local_ms", it.fetchedLocalMs)
                    )
                }
            },
        )
        val spentObj = JSONObject()
        s.spent.forEach { (nonce, atMs) -> spentObj.put(nonce, atMs) }
        obj.put("spent", spentObj)
        atomicWrite(file, obj.toString())
    }

    // Inclusive keep window. A nonce spent at 0 is still remembered at 691_200_000 and forgotten
    // at 691_200_001.
    private fun prune(spent: Map<String, Long>, now: Long): Map<String, Long> =
        spent.filterValues { now - it <= SPENT_KEEP_MS }

    companion object {
        /**
         * Shared by every instance in the process, even ones backed by different files.
         */
        private val LOCK = Any()

        /** How long spent nonces are remembered: 8 days. */
        const val SPENT_KEEP_MS: Long = 691_200_000L

        private val EMPTY = State(nonces = emptyList(), spent = emptyMap())
    }
}

/** Write [text] to [target] so the file is never visible half-written. */
internal fun atomicWrite(target: File, text: String) = atomicWrite(target, text.toByteArray())

/** Byte-level variant of [atomicWrite], for binary files. */
internal fun atomicWrite(target: File, bytes: ByteArray) {
    // Creates the parent directory first, because the temp file must sit beside the target.
    target.parentFile?.mkdirs()
    // Keeping the temp file in the target's directory keeps the final move on one filesystem. A
    // leftover .tmp is truncated by the next write.
    val tmp = File(target.parentFile, target.name + ".tmp")
    FileOutputStream(tmp).use {
        it.write(bytes)
        it.flush()
        // Forces the bytes to disk before the move puts them under the target name.
        it.fd.sync()
    }
    replace(tmp, target)
}

/** Copy [source] to [target] so the copy is never visible half-written. */
internal fun syncedCopy(source: File, target: File) {
    target.parentFile?.mkdirs()
    val tmp = File(target.parentFile, target.name + ".tmp")
    source.inputStream().use { input ->
        FileOutputStream(tmp).use { out ->
            input.copyTo(out)
            out.flush()
            out.fd.sync()
        }
    }
    replace(tmp, target)
}

private fun replace(tmp: File, target: File) {
    try {
        Files.move(tmp.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: Exception) {
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
