package app.reality.capture

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.reality.capture.offline.OfflinePolicy
import app.reality.capture.ui.EntryIdPlate
import app.reality.capture.ui.FactLabel
import app.reality.capture.ui.TierBadge
import app.reality.capture.ui.theme.muted

/** The result screen's verdict: verified or registered, the entry id, and the archive's notes. */
@Composable
fun resultVerdictContent(done: UiState.Done, verified: Boolean, accent: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (verified) "Verified capture" else "Registered",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.weight(1f),
        )
        TierBadge(if (verified) "✓ tier ${done.result.tier}" else "tier ${done.result.tier}", accent = accent)
    }
    Spacer(Modifier.height(12.dp))
    FactLabel("Entry")
    EntryIdPlate(done.result.entryId)
    val notes = listOfNotNull(
        done.result.tierReason?.takeIf { it.isNotBlank() },
        "This capture was archived before.".takeIf { done.result.duplicate },
        "Taken offline and archived once this phone was back online.".takeIf { done.result.offline },
    )
    notes.forEach {
        Spacer(Modifier.height(8.dp))
        Text(it, color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** The queued screen's verdict: saved here, archived later. */
@Composable
fun queuedVerdictContent(queued: UiState.Queued) {
    Text(
        if (queued.mediaType == "image") "Photo saved" else "Video saved",
        style = MaterialTheme.typography.headlineSmall,
    )
    Spacer(Modifier.height(8.dp))
    Text(OfflinePolicy.QUEUED_MESSAGE, style = MaterialTheme.typography.bodyMedium)
}

/** The failed screen's retry button label, with how many captures wait. */
@Composable
fun failedRetryLabel(vm: CaptureViewModel) {
    Text("Retry (${vm.pendingCount} waiting)")
}
