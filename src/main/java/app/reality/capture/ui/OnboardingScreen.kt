/*
 * Shows a swipeable walkthrough built from the fixed page list, with a skip control, one position
 * dot per page and a button that steps forward or finishes. The pager state is the single shared
 * piece of state: swipes and button taps both change its current page, and the dots and button
 * label are read back from it on each recomposition. Both finishing paths call the caller's
 * onDone; the screen itself stores nothing about completion.
 */
package app.reality.capture.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.reality.capture.ui.theme.brandGreen
import app.reality.capture.ui.theme.line
import app.reality.capture.ui.theme.muted
import kotlinx.coroutines.launch

/**
 * The list's size sets the pager's page count, the number of dots and the index treated as the
 * last page (size - 1), so adding or removing an entry updates all three; pages appear in list
 * order.
 */
val ONBOARDING_PAGES: List<OnboardingPage> = listOf(
    OnboardingPage(
        "Proof it came from a real camera",
        "Veriframe takes photos and videos with proof they came from this phone's camera, at this moment, so anyone you share them with can check they are real and unedited."
    ),
    OnboardingPage(
        "Camera and microphone",
        "Next, Android will ask for camera and microphone access. The camera is what this app is for; the microphone lets your videos keep their sound. Nothing records until you press the button."
    ),
    OnboardingPage(
        "Archived so it can be verified",
        "Captures you choose to archive are uploaded to Veriframe's archive server and retained there. That stored record is what makes later verification possible. Discarded shots are never uploaded."
    ),
    OnboardingPage(
        "See what others see",
        "After you archive, tap \"See what others will see\" to open the public check for that capture. Anyone can check your photos, so try it on your own first."
    )
)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // The state is remembered, so the current page survives recomposition; pageCount is a lambda
    // the pager reads rather than a fixed number.
    val pagerState = rememberPagerState(pageCount = { ONBOARDING_PAGES.size })
    // animateScrollToPage is a suspend function, so the tap handler needs a coroutine scope; this
    // one is tied to the composition and is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
        ) {
            // The weighted spacer takes all free width, pushing Skip to the right edge.
            Spacer(Modifier.weight(1f))
            // Skip calls onDone from any page, the same callback as the final button, so the
            // caller cannot tell the two apart.
            TextButton(onClick = onDone) { Text("Skip") }
        }

        // weight(1f) gives the pager whatever height the skip row, dots and button leave, keeping
        // those controls pinned at the top and bottom.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { index ->
            val page = ONBOARDING_PAGES[index]
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                OnboardingCardText(page)
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 18.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            // Each dot is highlighted only when its index equals the pager's current page, so the
            // dots follow swipes as well as button taps.
            repeat(ONBOARDING_PAGES.size) { i ->
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .size(8.dp)
                        .background(
                            if (i == pagerState.currentPage) brandGreen else line,
                            shape = CircleShape
                        )
                )
            }
        }

        // On the last page the button finishes onboarding; otherwise it advances the pager.
        Button(
            onClick = {
                if (pagerState.currentPage == ONBOARDING_PAGES.size - 1) {
                    onDone()
                } else {
                    // With four pages, tapping on index 1 scrolls to index 2; on index 3 the
                    // branch above calls onDone instead.
                    scope.launch {
                        pagerState.animateScrollToPage(pagerState.currentPage + 1)
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
        ) {
            // The label uses the same last-page test as the click handler, so with four pages
            // index 3 shows "Get started" and indices 0 to 2 show "Next".
            Text(if (pagerState.currentPage == ONBOARDING_PAGES.size - 1) "Get started" else "Next")
        }
    }
}

@Composable
fun OnboardingCardText(page: OnboardingPage) {
    Text(
        page.title,
        style = MaterialTheme.typography.headlineSmall,
        textAlign = TextAlign.Center
    )
    // Fixed gap between the title and the body.
    Spacer(Modifier.height(14.dp))
    Text(
        page.body,
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
        color = muted
    )
}

/** One walkthrough page: its title and the paragraph under it. */
data class OnboardingPage(val title: String, val body: String)
