/*
 * Shows one capture record on a full screen. It displays the frozen media, a verdict panel, the
 * entry id with its archive date and size, and a row of Verify, Share and Delete actions. The
 * verdict panel's colour and wording depend on whether the tier is at least 1. All real work is
 * handed to the caller through the callbacks, and the screen itself keeps only the flag that opens
 * the delete confirmation. The caller feeds the delete flow back in through deleting, which locks
 * the dialog, and notice, which shows a banner and closes the dialog.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.reality.capture.calib.CalibHooks
import app.reality.capture.store.CaptureRecord
import app.reality.capture.ui.theme.brandAmber
import app.reality.capture.ui.theme.brandGreen
import app.reality.capture.ui.theme.muted
import app.reality.capture.ui.theme.tierGray

/** Single entry: the frozen frame, the verdict, the facts, and the three
 *  explicit destructive/offering controls. */
@Composable
fun DetailScreen(
    record: CaptureRecord,
    onBack: () -> Unit,
    onShare: (CaptureRecord) -> Unit,
    onVerify: (CaptureRecord) -> Unit,
    onDelete: (String) -> Unit,
    onDeleteEverywhere: (String) -> Unit,
    deleting: Boolean = false,
    notice: String? = null,
    onNoticeDismiss: () -> Unit = {},
) {
    // Keyed on entryId, so showing a different record starts with the dialog closed instead of
    // carrying over an open confirmation.
    var confirmDelete by remember(record.entryId) { mutableStateOf(false) }
    // Any tier of 1 or more counts as verified: tier 2 gives green and "Verified capture", while
    // tier 0 or below falls back to gray and "Registered".
    val verified = record.tier >= 1
    val tierColor = if (verified) brandGreen else tierGray

    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        TextButton(onClick = onBack) { Text("← Gallery") }

        // weight(1f) gives the media all the height left after the verdict panel, banner and
        // buttons, so those stay on screen while the media shrinks.
        FrozenCapture(
            file = record.media,
            mediaType = record.mediaType,
            modifier = Modifier.fillMaxWidth().weight(1f).clip(MaterialTheme.shapes.large),
            contentDescription = "${outcomeLabel(record.tier)} ${record.mediaType}",
        )

        Spacer(Modifier.height(16.dp))

        VerdictPanel(accent = tierColor, modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (verified) "Verified capture" else "Registered",
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f),
                )
                // The badge reuses the same verified test and accent colour as the headline, so
                // the two always agree.
                TierBadge(if (verified) "✓ verified" else "registered", accent = tierColor)
            }
            Spacer(Modifier.height(12.dp))
            FactLabel("Entry")
            Spacer(Modifier.height(4.dp))
            EntryIdPlate(record.entryId)
            Spacer(Modifier.height(8.dp))
            // Date and size share one muted line, joined by a middle dot.
            Text(
                "${formatDate(record.archivedAt)} · ${formatSize(record.sizeBytes)}",
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        Spacer(Modifier.height(16.dp))

        // The banner appears only while the caller supplies a notice, and dismissing it goes
        // through onNoticeDismiss because this screen never clears notice itself.
        if (notice != null) {
            NoticeBanner(notice, onNoticeDismiss)
            Spacer(Modifier.height(12.dp))
        }

        // Horizontal scrolling keeps all three buttons reachable when the row is wider than the
        // screen.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = { onVerify(record) }) { Text("Verify") }
            OutlinedButton(onClick = { onShare(record) }) { Text("Share") }
            // Delete only opens the confirmation, and nothing is removed until a choice is made in
            // the dialog.
            OutlinedButton(
                onClick = { confirmDelete = true },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = brandAmber),
            ) { Text("Delete") }
        }

        // Add-on slot for extra detail UI.
        CalibHooks.DetailExtrasUi(LocalContext.current, record.entryId)
    }

    if (confirmDelete) {
        // While deleting is true, tapping outside the dialog or pressing back cannot close it, so
        // the in-progress state stays visible.
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            title = { Text("Delete this capture?") },
            text = {
                Text("Delete just on this phone, or everywhere (also ask the server to remove it if it was linked).")
            },
            confirmButton = {
                // "Delete everywhere" lives in the confirm slot, shown in brandAmber.
                TextButton(onClick = { onDeleteEverywhere(record.entryId) }, enabled = !deleting) {
                    // Unlike the other two buttons, this one leaves the dialog open. It shows
                    // "Deleting…" while deleting is true, and the dialog closes only when a notice
                    // arrives or the user cancels once deleting is false again.
                    Text(if (deleting) "Deleting…" else "Delete everywhere", color = brandAmber)
                }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The local delete closes the dialog before calling onDelete, so it never
                    // shows the in-progress label.
                    TextButton(
                        onClick = { confirmDelete = false; onDelete(record.entryId) },
                        enabled = !deleting,
                    ) { Text("Delete just this phone") }
                    // Cancel, like every button in the dialog, is disabled while deleting is true.
                    TextButton(onClick = { confirmDelete = false }, enabled = !deleting) {
                        Text("Cancel")
                    }
                }
            },
        )
    }
    // Any new notice retires the confirm dialog.
    LaunchedEffect(notice) { if (notice != null) confirmDelete = false }
}
