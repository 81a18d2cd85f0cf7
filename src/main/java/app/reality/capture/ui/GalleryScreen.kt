/*
 * Renders the captures gallery: a header, an optional notice, a count of pending uploads, then one
 * scrolling grid that holds queued outbox items and archived capture records together.
 * GalleryScreen keeps no state of its own. The caller passes in the lists, the byte total and the
 * callbacks. A tap on a tile reports only an id: a queued tile sends the outbox id to
 * onOpenQueued, and an archived tile sends entryId to onOpen. Both tile kinds pick a preview file
 * the same way, trying the thumbnail first and then the media file. The formatSize and formatDate
 * helpers are public and turn bytes and epoch milliseconds into display text.
 */
package app.reality.capture.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.reality.capture.offline.OfflinePolicy
import app.reality.capture.outbox.OutboxItem
import app.reality.capture.store.CaptureRecord
import app.reality.capture.ui.theme.brandAmber
import app.reality.capture.ui.theme.brandGreen
import app.reality.capture.ui.theme.line
import app.reality.capture.ui.theme.monoStyle
import app.reality.capture.ui.theme.muted
import app.reality.capture.ui.theme.panel2
import app.reality.capture.ui.theme.tierGray
import coil.compose.AsyncImage
import java.text.DateFormat
import java.util.Date

/**
 * The gallery: every capture as a thumbnail grid, with each photo's proof
 * outcome at a glance (the outcome is derived from the stored record's tier).
 * Captures still waiting to archive are listed first. Tap a tile to reopen it.
 */

private val TILE_HEIGHT = 110.dp

/**
 * The caller supplies totalBytes, and this screen never computes it. onOpen and onOpenQueued get
 * different kinds of id, so changing one callback must not change the other.
 */
@Composable
fun GalleryScreen(
    captures: List<CaptureRecord>,
    totalBytes: Long,
    onOpen: (String) -> Unit,
    outbox: List<OutboxItem> = emptyList(),
    onOpenQueued: (String) -> Unit = {},
    onBack: () -> Unit,
    onVerifyPhoto: () -> Unit,
    notice: String? = null,
    onNoticeAction: () -> Unit = {},
) {
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Spacer(Modifier.weight(1f))
            // The size label is hidden only when both lists are empty, so an empty gallery never
            // shows "0 B".
            if (captures.isNotEmpty() || outbox.isNotEmpty()) {
                Text(formatSize(totalBytes), color = muted, style = monoStyle)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Your captures", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = onVerifyPhoto, modifier = Modifier.fillMaxWidth()) {
            Text("Verify a photo")
        }
        if (notice != null) {
            Spacer(Modifier.height(10.dp))
            NoticeBanner(notice, onNoticeAction)
        }
        // A line about queued captures that have not failed and are still
        // waiting to archive.
        val pending = outbox.count { !it.failed }
        if (pending > 0) {
            Spacer(Modifier.height(10.dp))
            Text(
                if (pending == 1) {
                    "1 capture is waiting to archive. It will archive when this phone is online."
                } else {
                    "$pending captures are waiting to archive. They will archive when this phone is online."
                },
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(14.dp))
        // The empty message appears only when both lists are empty. A gallery that holds nothing
        // but queued items still shows the grid.
        if (captures.isEmpty() && outbox.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Nothing here yet.\nCaptures you archive will appear here.",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // The tile height doubles as the minimum column width, so the column count depends on
            // screen width. A 328 dp wide area fits two columns with 10 dp spacing, since three
            // would need 3×110+2×10 = 350 dp.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(TILE_HEIGHT),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Queued captures come first (in reverse outbox order), then the
                // archived ones.
                items(outbox.asReversed(), key = { "q:${it.id}" }) { QueuedTile(it, onOpenQueued) }
                // The "q:" and "e:" prefixes keep keys unique across the two lists even when an
                // outbox id matches an entryId. A lazy grid rejects duplicate keys.
                items(captures, key = { "e:${it.entryId}" }) { CaptureTile(it, onOpen) }
            }
        }
    }
}

/** A single thumbnail tile: real preview where one exists, else a text label. */
@Composable
private fun CaptureTile(rec: CaptureRecord, onOpen: (String) -> Unit) {
    // Tapping the tile passes the record's entryId to onOpen.
    Surface(
        onClick = { onOpen(rec.entryId) },
        shape = MaterialTheme.shapes.medium,
        color = panel2,
        border = BorderStroke(1.dp, line),
    ) {
        Column {
            // Prefer the thumbnail; a photo without one falls back to the media
            // file itself, anything else to a text label.
            val thumb = rec.thumb.takeIf { it.exists() } ?: rec.media.takeIf {
                // takeIf yields null for a missing file. A video with no thumbnail file therefore
                // gets no image model and falls through to the text label.
                rec.mediaType == "image" && it.exists()
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(TILE_HEIGHT)
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                if (thumb != null) {
                    AsyncImage(
                        model = thumb,
                        contentDescription = describe(rec),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Any mediaType other than "video", including unexpected values, is labelled
                    // "Photo".
                    Text(
                        if (rec.mediaType == "video") "Video" else "Photo",
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Row(
                Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The colour follows the same tier rule as outcomeLabel. Tier 2 shows green
                // "Verified", while tier 0 or a negative tier shows gray "Registered".
                Text(
                    outcomeLabel(rec.tier),
                    color = if (rec.tier >= 1) brandGreen else tierGray,
                    style = MaterialTheme.typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The video suffix is a separate Text, so the outcome label can be ellipsized on
                // its own without hiding the suffix.
                if (rec.mediaType == "video") {
                    Text(
                        " · Video",
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * A still-pending capture's tile: the real preview when one exists, else a
 * photo/video text label, plus the queued label from [OfflinePolicy].
 */
@Composable
private fun QueuedTile(item: OutboxItem, onOpen: (String) -> Unit) {
    // The label is built once from the failed flag and the last error. It serves as both the
    // visible caption and the image's content description.
    val waiting = OfflinePolicy.queuedLabel(item.failed, item.lastError)
    // A failed item gets an amber border and an amber caption. Other items use the normal line
    // colour and gray text, which marks failures apart from items still waiting.
    Surface(
        onClick = { onOpen(item.id) },
        shape = MaterialTheme.shapes.medium,
        color = panel2,
        border = BorderStroke(1.dp, if (item.failed) brandAmber else line),
    ) {
        Column {
            // The file in the video field is used as a preview only when mediaType is "image". If
            // the thumbnail is missing and the item is a video, the tile shows a text label.
            val thumb = item.thumb.takeIf { it.exists() } ?: item.video.takeIf {
                item.mediaType == "image" && it.exists()
            }
            Box(
                Modifier.fillMaxWidth().height(TILE_HEIGHT).background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                if (thumb != null) {
                    AsyncImage(
                        model = thumb,
                        contentDescription = "$waiting, ${item.mediaType}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        if (item.mediaType == "video") "Video" else "Photo",
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Unlike CaptureTile, the media suffix is joined into one string. The caption allows
            // two lines before it is ellipsized, since the queued label can carry error text.
            Text(
                waiting + if (item.mediaType == "video") " · Video" else "",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                color = if (item.failed) brandAmber else tierGray,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/** The plain-language outcome for a capture. */
internal fun outcomeLabel(tier: Int): String = when {
    // Tier 1 or higher counts as verified, and every other value, including zero, counts as
    // registered. The tile colours and describe rely on this same split.
    tier >= 1 -> "Verified"
    else -> "Registered"
}

/**
 * Produces accessibility text such as "Verified image from" followed by the formatted archive
 * time.
 */
private fun describe(rec: CaptureRecord): String =
    "${outcomeLabel(rec.tier)} ${rec.mediaType} from ${formatDate(rec.archivedAt)}"

/**
 * Uses decimal units, so 1 KB is 1,000 bytes. For example, 1,500,000 gives "1.5 MB", 1,499 gives
 * "1 KB" after rounding, and 999 gives "999 B". The default locale's decimal separator applies.
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1_000_000_000 -> "%.1f GB".format(bytes / 1_000_000_000.0)
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
    bytes >= 1_000 -> "%.0f KB".format(bytes / 1_000.0)
    else -> "$bytes B"
}

/**
 * Formats with the device's default locale and time zone, using a medium date and a short time. A
 * new formatter is built on each call.
 */
fun formatDate(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))
