/*
 * Builds the app's side menu and two secondary surfaces as stateless Compose UI: a drawer sheet, a
 * scrollable explanation screen and a feedback dialog. None of them keeps state or acts on its
 * own. The identity text and every click go out through callback parameters, so the caller owns
 * the identity value and decides what each menu entry, back press or dialog button does.
 */
package app.reality.capture.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.reality.capture.R
import app.reality.capture.ui.theme.brandBlue
import app.reality.capture.ui.theme.ink
import app.reality.capture.ui.theme.line
import app.reality.capture.ui.theme.monoStyle
import app.reality.capture.ui.theme.muted
import app.reality.capture.ui.theme.panel
import app.reality.capture.ui.theme.panel2

/**
 * Drawer sheet with the identity field, the menu entries ("Your captures", "How it works",
 * "Replay walkthrough", "Verify a photo", "Send feedback", "Privacy policy")
 * and the app version.
 */
@Composable
fun AppDrawer(
  identity: String,
  onIdentityChange: (String) -> Unit,
  onYourCaptures: () -> Unit,
  onHowItWorks: () -> Unit,
  onReplayWalkthrough: () -> Unit,
  onVerifyPhoto: () -> Unit,
  onSendFeedback: () -> Unit,
  onPrivacyPolicy: () -> Unit,
) {
  ModalDrawerSheet(
    drawerContainerColor = panel,
    drawerContentColor = ink,
  ) {
    // safeDrawingPadding comes before verticalScroll, so the system-bar insets stay outside the
    // scrolling area, while the 16/20 dp padding after it scrolls with the content. The scroll
    // keeps the identity field and all six entries reachable on short or landscape screens.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 20.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
          painter = painterResource(R.drawable.logo_mark),
          contentDescription = null,
          modifier = Modifier.width(28.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text("Acme Camera", style = MaterialTheme.typography.titleLarge)
      }
      Spacer(Modifier.height(20.dp))
      // The field shows only the identity parameter and passes each edit straight to the caller.
      // If the caller does not store the new string and pass it back, typed characters vanish on
      // the next recomposition.
      OutlinedTextField(
        value = identity,
        onValueChange = onIdentityChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Identity") },
        supportingText = { Text("Wallet, org, or handle for your signing key.") },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
          focusedBorderColor = brandBlue,
          focusedLabelColor = brandBlue,
        ),
      )
      Spacer(Modifier.height(12.dp))
      HorizontalDivider(color = line)
      Spacer(Modifier.height(8.dp))
      DrawerItem("Your captures", onYourCaptures)
      DrawerItem("How it works", onHowItWorks)
      DrawerItem("Replay walkthrough", onReplayWalkthrough)
      DrawerItem("Verify a photo", onVerifyPhoto)
      DrawerItem("Send feedback", onSendFeedback)
      DrawerItem("Privacy policy", onPrivacyPolicy)
      Spacer(Modifier.height(20.dp))
      // The version text is a string literal, so the version shown here changes only when this
      // line is edited.
      Text(
        "0.8.2 (11)",
        color = muted,
        style = monoStyle,
        modifier = Modifier.padding(horizontal = 16.dp),
      )
    }
  }
}

/**
 * Every menu entry uses this row. selected is always false, so no entry is ever highlighted, and
 * only the unselected colors are overridden to blend the items into the panel background.
 */
@Composable
private fun DrawerItem(label: String, onClick: () -> Unit) {
  NavigationDrawerItem(
    label = { Text(label) },
    selected = false,
    onClick = onClick,
    colors = NavigationDrawerItemDefaults.colors(
      unselectedContainerColor = panel,
      unselectedTextColor = ink,
    ),
    modifier = Modifier.padding(vertical = 2.dp),
  )
}

/** Full-screen "How it works" detail, built from the onboarding pages. */
@Composable
fun HowItWorksScreen(onBack: () -> Unit) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .safeDrawingPadding()
      .padding(16.dp),
  ) {
    // Back is only a callback, and this screen never leaves itself, so the caller must remove it
    // when onBack fires.
    TextButton(onClick = onBack) {
      Text("‹ Back", color = muted, style = monoStyle)
    }
    Spacer(Modifier.height(8.dp))
    Text("How it works", style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(14.dp))
    // Only this inner column scrolls, so the back button and heading stay fixed while the pages
    // and the privacy summary move beneath them.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Each entry of ONBOARDING_PAGES gets its own centered BrandPanel, so adding or reordering
      // pages there also changes this screen.
      ONBOARDING_PAGES.forEach { page ->
        BrandPanel(modifier = Modifier.fillMaxWidth()) {
          Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            OnboardingCardText(page)
          }
        }
      }
      BrandPanel(modifier = Modifier.fillMaxWidth()) {
        Text(PRIVACY_SUMMARY, color = muted)
      }
      // spacedBy also places its 12 dp gap before this spacer, so the last panel ends with 12 + 8
      // = 20 dp of room at the bottom of the scroll.
      Spacer(Modifier.height(8.dp))
    }
  }
}

/**
 * Feedback dialog: "Copy message" calls [onCopy], "Send message..." calls
 * [onEmail], "Cancel" dismisses.
 */
@Composable
fun FeedbackDialog(
  onDismiss: () -> Unit,
  onCopy: () -> Unit,
  onEmail: () -> Unit,
) {
  // Tapping outside or pressing back runs the same onDismiss as Cancel. onCopy and onEmail do not
  // close the dialog, so the caller must hide it after handling them if it should close.
  AlertDialog(
    onDismissRequest = onDismiss,
    containerColor = panel2,
    title = { Text("Send feedback") },
    text = {
      Text(
        "Acme Camera has no backend, so feedback is delivered through your " +
          "own email app. Copy a ready-to-send message, or jump straight to " +
          "composing one.",
        color = muted,
      )
    },
    confirmButton = {
      Button(onClick = onEmail) { Text("Send message...") }
    },
    dismissButton = {
      Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedButton(onClick = onCopy) { Text("Copy message") }
        TextButton(onClick = onDismiss) { Text("Cancel", color = muted) }
      }
    },
  )
}
