/*
 * Lays out a centered, stateless column with a heading, a muted explanation and three stacked
 * actions, and hands each click straight to the caller's callback. Nothing here asks for the
 * permission or reads its status; the caller owns that logic and decides when to show this screen.
 * safeDrawingPadding comes before the 28dp padding, so content first clears system bars and
 * cutouts and then gets the extra margin.
 */
package app.reality.capture.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.reality.capture.ui.theme.muted

/**
 * Camera-permission gate. Offers to request the permission, to open the app settings, or to
 * browse saved captures, which stay reachable without the camera grant.
 */
@Composable
fun CameraPermissionScreen(
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenGallery: () -> Unit,
) = Column(
    Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .padding(28.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
) {
    Text(
        "RIALITI needs the camera",
        style = MaterialTheme.typography.headlineSmall,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(14.dp))
    Text(
        "Attested capture proves a photo or video came straight from this phone's camera. " +
            "Without camera access there is nothing to prove. Your existing captures are still available.",
        style = MaterialTheme.typography.bodyLarge,
        color = muted,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(28.dp))
    // The filled, full-width button only calls onRequest, so the caller must launch the permission
    // request and handle its result.
    Button(onClick = onRequest, Modifier.fillMaxWidth()) { Text("Allow camera access") }
    Spacer(Modifier.height(10.dp))
    // The outlined style gives opening settings less visual weight than requesting access
    // directly.
    OutlinedButton(onClick = onOpenSettings, Modifier.fillMaxWidth()) { Text("Open app settings") }
    Spacer(Modifier.height(10.dp))
    // This button has no fillMaxWidth, so it stays narrow and is centered by the column's
    // horizontal alignment.
    TextButton(onClick = onOpenGallery) { Text("Browse saved captures") }
}
