// The start, not a test: launches MainActivity under Robolectric (the Android host here) against the Core stand-in.
package app.momentum.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import app.momentum.spaces.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * `mvn -B test -Dtest=StartSpaces -Dsurefire.failIfNoSpecifiedTests=false`: starts the stand-in, points the app's
 * origins at it, opens MainActivity, prints the text of what the screen shows and saves target/spaces-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartSpaces {
    private val core = CoreStandIn().start().also {
        System.setProperty("momentum.core", it.origin)
        System.setProperty("momentum.watch", it.origin)
        PhoneHttp.install()
        // On a phone the libraries' merged manifests start WorkManager; this host starts it itself.
        WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The first screen: sign-in without a saved session, else the shell.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Sign in to Spaces") or hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val file = File("target/spaces-start.png")
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(shot)) }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        core.stop()
    }
}
