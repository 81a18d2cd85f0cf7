/*
 * Shows one outbox capture that has not been archived yet, full screen: the frozen media at the
 * top, then a status panel whose colour and wording follow the item's failed and offline flags,
 * then an optional notice banner and a row of actions. The only state the screen keeps is a local
 * flag that opens the delete confirmation dialog. Retry and delete just pass the item's id to the
 * caller's callbacks. The screen changes nothing on its own, and it shows an outcome only when the
 * caller passes back a notice.
 */
package app.reality.capture.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.reality.capture.offline.OfflinePolicy
import app.reality.capture.outbox.OutboxItem
import app.reality.capture.ui.theme.brandAmber
import app.reality.capture.ui.theme.muted
import app.reality.capture.ui.theme.tierGray

/**
 * Detail view for an outbox item that hasn't been archived yet — shown when the user
 * taps a pending or failed row in the gallery. A failed item can be retried; any item
 * can be deleted from this phone after a confirmation.
 */
@Composable
fun QueuedDetailScreen(
    item: OutboxItem,
    onBack: () -> Unit,
    onDelete: (id: String) -> Unit,
    /** Attempts to archive this one capture now. */
    onRetry: (id: String) -> Unit = {},
    /** Result of an action taken here, shown above the actions. */
    notice: String? = null,
    onClearNotice: () -> Unit = {},
) {
    // This is keyed on item.id, so if the screen recomposes with a different item, an open
    // confirmation resets to closed instead of staying open for the new item.
    var confirming by remember(item.id) { mutableStateOf(false) }
    // Amber marks a failed item in both the panel accent and the badge, and a pending item uses
    // gray.
    val accent = if (item.failed) brandAmber else tierGray

    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        TextButton(onClick = onBack) { Text("← Gallery") }

        // weight(1f) gives the preview all the height left over after the back button, the panel
        // and the actions. The caption passes null as the last error, so it holds only the queued
        // label for the failed flag, followed by the media type.
        FrozenCapture(
            item.video,
            item.mediaType,
            Modifier.fillMaxWidth().weight(1f).clip(MaterialTheme.shapes.large),
            "${OfflinePolicy.queuedLabel(item.failed, null)} ${item.mediaType}",
        )

        Spacer(Modifier.height(16.dp))

        VerdictPanel(accent = accent, modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (item.failed) "Couldn't archive" else "Waiting to archive",
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f),
                )
                TierBadge(text = if (item.failed) "not archived" else "on this phone", accent = accent)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                when {
                    // Failed is checked before offline, so a failed item that was also taken
                    // offline still gets this text, and its label is built from its last error.
                    item.failed ->
                        "${OfflinePolicy.queuedLabel(failed = true, lastError = item.lastError)}. " +
                            "Nothing was archived. You can try again, or delete it from this phone."
                    // The offline branch and the else branch differ only in why the item is
                    // waiting, and both promise automatic archiving.
                    item.offline ->
                        "Taken while offline and saved on this phone. It will be archived " +
                            "automatically when you're back online."
                    else ->
                        "Saved on this phone after the upload didn't go through. It will be " +
                            "archived automatically when RIALITI can be reached."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // A pending item still shows the error from its last upload attempt.
            if (!item.failed && !item.lastError.isNullOrBlank()) {
                // This line appears only for a pending item with a non-blank error, because a
                // failed item already puts lastError into its sentence above.
                Spacer(Modifier.height(8.dp))
                Text(
                    "Last try: ${item.lastError}",
                    style = MaterialTheme.typography.bodySmall,
                    color = brandAmber,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Share and the public record become available once it is archived.",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
            Spacer(Modifier.height(8.dp))
            // The size comes from video.length(), which is read on every recomposition rather than
            // stored on the item.
            Text(
                "${formatDate(item.createdAtMs)} · ${formatSize(item.video.length())}",
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
        }

        Spacer(Modifier.height(16.dp))

        // The banner stays while the caller passes a notice, so onClearNotice has to set notice
        // back to null for the banner to go away.
        if (notice != null) {
            NoticeBanner(message = notice, onDismiss = onClearNotice)
            Spacer(Modifier.height(12.dp))
        }

        // Action row; scrolls horizontally when the buttons don't fit.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Retry is offered only for failed items, and pending ones are left to the automatic
            // archiving described in the panel.
            if (item.failed) {
                Button(onClick = { onRetry(item.id) }) { Text("Retry now") }
            }
            // Share and Save are always disabled here, with handlers that do nothing, which
            // matches the panel's note that they need an archived capture.
            Button(onClick = {}, enabled = false) { Text("Share") }
            OutlinedButton(onClick = {}, enabled = false) { Text("Save") }
            OutlinedButton(
                onClick = { confirming = true },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = brandAmber),
            ) { Text("Delete") }
        }
    }

    // The dialog sits outside the Column, so it overlays the whole screen. An outside tap, back or
    // Cancel closes it without calling onDelete.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Delete this capture?") },
            text = {
                Text(
                    "It hasn't been anchored yet, so this removes it from this phone for good. " +
                        "There's no Verity copy to fall back on."
                )
            },
            confirmButton = {
                TextButton(onClick = { confirming = false; onDelete(item.id) }) {
                    // Confirming is the only path that reaches onDelete, and it clears the dialog
                    // flag before handing over the id.
                    Text("Delete", color = brandAmber)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text("Cancel", color = muted) }
            },
        )
    }
}
