package app.reality.capture

import app.reality.capture.net.EntryDeleteOutcome

import kotlinx.coroutines.CoroutineScope

/** Deletes the entry from the archive. */
fun EntryDeleteFetch(
    model: CaptureViewModel,
    entryId: String,
): suspend CoroutineScope.() -> EntryDeleteOutcome = { model.client.deleteEntry(entryId) }
