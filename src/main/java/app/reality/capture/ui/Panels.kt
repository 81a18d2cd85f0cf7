package app.reality.capture.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.reality.capture.ui.theme.brandAmber
import app.reality.capture.ui.theme.ink
import app.reality.capture.ui.theme.line
import app.reality.capture.ui.theme.monoStyle
import app.reality.capture.ui.theme.muted
import app.reality.capture.ui.theme.panel2

/** What the archive keeps and why, under the walkthrough pages of "How it works". */
const val PRIVACY_SUMMARY =
    "Only the captures you archive leave this phone: the file, the identity you typed and the signed " +
        "proof that this phone took it, and when. Discarded shots and the offline queue stay " +
        "on this phone until you archive or delete them."

/** The verdict card: a panel outlined in [accent]. */
@Composable
fun VerdictPanel(
    accent: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        color = panel2,
        shape = MaterialTheme.shapes.large,
        border = BorderStroke(1.dp, accent),
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** A small pill naming the outcome, in [accent]. */
@Composable
fun TierBadge(text: String, accent: Color) {
    Surface(
        color = accent.copy(alpha = 0.15f),
        shape = RoundedCornerShape(50),
        border = BorderStroke(1.dp, accent),
    ) {
        Text(text, color = accent, style = monoStyle, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

/** A quiet caption above a value. */
@Composable
fun FactLabel(text: String) {
    Text(text.uppercase(), color = muted, style = monoStyle)
}

/** The archive entry id, in full, monospaced. */
@Composable
fun EntryIdPlate(entryId: String) {
    Surface(color = MaterialTheme.colorScheme.background, shape = MaterialTheme.shapes.small, border = BorderStroke(1.dp, line)) {
        Text(entryId, color = ink, style = monoStyle, modifier = Modifier.fillMaxWidth().padding(10.dp))
    }
}

/** A one-off notice with a dismiss action. */
@Composable
fun NoticeBanner(message: String, onDismiss: () -> Unit) {
    Surface(color = panel2, shape = MaterialTheme.shapes.medium, border = BorderStroke(1.dp, brandAmber)) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, color = ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("Dismiss", color = brandAmber) }
        }
    }
}

/** A plain panel for the "How it works" cards. */
@Composable
fun BrandPanel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(modifier = modifier, color = panel2, shape = MaterialTheme.shapes.large, border = BorderStroke(1.dp, line)) {
        Column(Modifier.padding(16.dp)) { content() }
    }
}

/** A warning message in amber. */
@Composable
fun AmberBanner(message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = brandAmber.copy(alpha = 0.12f),
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(1.dp, brandAmber),
    ) {
        Text(message, color = ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(14.dp))
    }
}
