package app.reality.capture

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstRunShowsTheWalkthroughThenTheCameraGate() {
        rule.onNodeWithText("Proof it came from a real camera").assertExists()
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Allow camera access").assertExists()
    }
}
