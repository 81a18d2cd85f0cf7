package app.reality.capture

import app.reality.capture.net.ArchiveClient

/** The public verification page of one archive entry on the site at [base]. */
fun verifyEntryUrl(base: String, entryId: String): String =
    "$base/entry/${ArchiveClient.pathSegment(entryId)}"

/** The text shared with a capture: what it is and where anyone can check it. */
fun shareMessage(base: String, entryId: String, isPhoto: Boolean): String =
    "This ${if (isPhoto) "photo" else "video"} was archived the moment it was taken. " +
        "Check it here: ${verifyEntryUrl(base, entryId)}"
