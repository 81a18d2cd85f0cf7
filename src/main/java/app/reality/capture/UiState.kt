package app.reality.capture

import app.reality.capture.net.ArchiveResult
import java.io.File

/** Where the capture flow stands: idle, recording, reviewing, uploading, or one of its outcomes. */
sealed interface UiState {
    data object Idle : UiState
    data object Recording : UiState
    data object Uploading : UiState

    /** A capture waiting on ARCHIVE or DISCARD. */
    data class Reviewing(val file: File, val mediaType: String, val capturedAt: String) : UiState

    /** Archived: the receipt, its verify page, and the kept file when there is one. */
    data class Done(val result: ArchiveResult, val verifyUrl: String, val video: File? = null) : UiState

    /** Saved to the outbox; archived later. */
    data class Queued(val mediaType: String) : UiState

    data class Failed(val message: String) : UiState
}
