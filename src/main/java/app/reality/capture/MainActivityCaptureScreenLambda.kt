/*
 * Draws the bottom controls of the capture screen, picking one set of controls from the current
 * UiState. Each instance holds one state snapshot, the view model and the activity, and its
 * buttons pass taps on to the model or to the activity's camera calls. While reviewing, two
 * buttons share a single confirmed flag. While uploading, a loader and the model's busy label are
 * shown. While recording, a stop button is shown. In any other state, the record and photo buttons
 * go through model.prepareCapture before the activity starts a capture.
 */
package app.reality.capture

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp
import app.reality.capture.ui.VerifyLoader
import app.reality.capture.ui.theme.monoStyle
import app.reality.capture.ui.theme.muted

internal class MainActivityCaptureScreenLambda(
    private val state: UiState,
    private val model: CaptureViewModel,
    private val activity: MainActivity,
) {
    /**
     * Declared as an operator, so an instance can be called like a plain composable function.
     */
    @Composable
    operator fun invoke() {
        // The paddings are applied in order: navigation bar, then keyboard, then a fixed 16dp.
        // This keeps the controls above the system bars and the on-screen keyboard.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(16.dp),
        ) {
            when (state) {
                // A capture outcome is waiting on an explicit ARCHIVE/DISCARD.
                is UiState.Reviewing -> {
                    // One-shot guard: a second tap must not repeat the action for the same file.
                    var confirmed by remember(state.file.absolutePath) { mutableStateOf(false) }
                    // The confirmed flag is keyed on the file's absolute path. A Reviewing state
                    // for a different path starts with both buttons enabled again, while
                    // recomposition for the same path keeps them disabled.
                    Row(
                        modifier = Modifier,
                    ) {
                        // Both buttons set the same flag before calling the model. A tap on either
                        // one therefore disables both, so DISCARD and ARCHIVE can't both run for
                        // one file.
                        OutlinedButton(
                            onClick = { if (!confirmed) { confirmed = true; model.discardReviewed() } },
                            enabled = !confirmed,
                            modifier = Modifier.weight(1f),
                        ) { Text("DISCARD", style = monoStyle, modifier = Modifier.padding(vertical = 2.dp)) }
                        Spacer(Modifier.width(12.dp))
                        Button(
                            onClick = { if (!confirmed) { confirmed = true; model.archiveReviewed() } },
                            enabled = !confirmed,
                            modifier = Modifier.weight(1f),
                        ) { Text("ARCHIVE", style = monoStyle, modifier = Modifier.padding(vertical = 2.dp)) }
                    }
                }
                // There are no buttons in this branch, so nothing can be started or confirmed
                // until the state changes.
                UiState.Uploading -> {
                    VerifyLoader()
                    Spacer(Modifier.height(8.dp))
                    Text(model.busyLabel, color = muted, style = monoStyle)
                }
                // The safe call means a tap does nothing when the activity has no active
                // recording.
                UiState.Recording -> Button(
                    onClick = { activity.recording?.stop() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("STOP RECORDING", style = monoStyle, modifier = Modifier.padding(vertical = 2.dp))
                }
                else -> {
                    // Every other UiState value, including any added later, falls through to this
                    // idle layout.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier,
                    ) {
                        Row(
                            modifier = Modifier,
                        ) {
                            // The activity call is handed to prepareCapture as a lambda, so the
                            // model decides whether and when the recording starts. The two equal
                            // weights split the row in half.
                            Button(
                                onClick = { model.prepareCapture { activity.startRecording(model) } },
                                modifier = Modifier.weight(1f),
                            ) { Text("RECORD VIDEO", style = monoStyle, modifier = Modifier.padding(vertical = 2.dp)) }
                            Spacer(Modifier.width(12.dp))
                            Button(
                                onClick = { model.prepareCapture { activity.takePhoto(model) } },
                                modifier = Modifier.weight(1f),
                            ) { Text("PHOTO", style = monoStyle, modifier = Modifier.padding(vertical = 2.dp)) }
                        }
                        // The function reference calls dismissNotice directly, with no guard on
                        // the current state.
                        TextButton(
                            onClick = model::dismissNotice,
                        ) { Text("CLEAR ALERTS", style = monoStyle) }
                    }
                }
            }
        }
    }
}
