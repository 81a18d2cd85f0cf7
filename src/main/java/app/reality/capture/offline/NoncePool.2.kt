package app.reality.capture.offline

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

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
