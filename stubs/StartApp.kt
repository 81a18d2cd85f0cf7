// The start: runs the app the way a user would, under Robolectric (the app's host here), with the
// stand-ins of stubs/, and writes what MainActivity shows as PNGs under target/screens/.
// Run: mvn -B test -Dtest=StartApp (after prepare-android.sh). Not a test of the app.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.reality.capture.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val phone = Phone(onboarded = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun screenshot(name: String) {
        val out = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        val view = rule.activity.window.decorView
        val frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        out.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: wrote ${out.absolutePath}")
    }

    @Test fun start() {
        println("start: archive stand-in at ${phone.archive.baseUrl}")
        phone.waitFor { rule.onAllNodesWithText("Skip").fetchSemanticsNodes().isNotEmpty() }
        screenshot("1-first-screen")
        rule.onNodeWithText("Skip").performClick()
        phone.waitFor { rule.onAllNodesWithText("RECORD VIDEO").fetchSemanticsNodes().isNotEmpty() }
        phone.waitFor(3_000) { false }
        screenshot("2-camera")
    }
}
