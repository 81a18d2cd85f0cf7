package app.reality.capture

import android.util.Log

import app.reality.capture.net.EntryDeleteOutcome
import app.reality.capture.net.deleteFailureNotice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Removes the clip from the archive, the device copy goes only then. */
fun EverywhereDeleter(
    entryId: String,
    model: CaptureViewModel,
    cannotProveNote: String,
): suspend CoroutineScope.() -> Unit = block@{
    val outcome =
        try {
            // The device copy is touched only after this network delete returns.
            withContext(Dispatchers.IO) { model.client.deleteEntry(entryId) }
        } catch (error: Exception) {
            Log.w("Capture", "delete everywhere failed for $entryId", error)
            // The deleting flag is cleared on this path too, before returning.
            model.deleting = false
            model.notice = deleteFailureNotice(error)
            return@block
        }
    model.deleting = false
    when (outcome) {
        // Gone from the archive, now drop the device copy too.
        EntryDeleteOutcome.DELETED, EntryDeleteOutcome.ALREADY_GONE ->
            model.deleteCapture(entryId)
        // The archive refused, so the device copy is kept and the caller's note shown.
        EntryDeleteOutcome.NOT_OWNER -> model.notice = cannotProveNote
    }
}
