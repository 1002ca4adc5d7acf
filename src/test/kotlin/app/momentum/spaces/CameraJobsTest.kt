package app.momentum.spaces

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import app.momentum.spaces.camera.CameraResult
import app.momentum.spaces.camera.MomentumCameraActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Momentum camera as the manifest registers it: opened for a photo (the camera's default, PHOTO, edit in the studio). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp", shadows = [ShadowTestImageDecoder::class])
class CameraJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MomentumCameraActivity>()

    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).let {
        runCatching { it.performScrollTo() }
        it.performClick()
    }

    /** Scrolls the studio's row or grid of choices to the one whose action is [label], and presses it. */
    private fun tapLabelled(label: String) {
        val choice = SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(choice)
        compose.onNode(choice).performClick()
    }

    /** A real 800 × 600 JPEG, as a gallery would hand it over. */
    private fun photo(): Uri {
        val file = File(ShellStart.app.cacheDir, "gallery/lake.jpg").apply { parentFile!!.mkdirs() }
        val image = BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 800) for (y in 0 until 600) image.setRGB(x, y, if (x < 400) 0x3366CC else 0xCC9933)
        ImageIO.write(image, "jpg", file)
        return Uri.fromFile(file)
    }

    @Test // REL-10, REL-11
    fun withoutTheCameraPermissionAGalleryPhotoIsEditedInTheStudioAndHandedBackAsAJpeg() {
        // Without the camera permission the camera asks for it, and offers the gallery instead.
        compose.waitForText("Momentum needs the camera to take this picture.")
        tap("Choose from gallery")
        val shadow = shadowOf(compose.activity)
        val asked = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo()))
        // The photo studio: a filter and a sticker.
        compose.waitForText("Filters")
        tapLabelled("Mono")
        tap("Stickers")
        tapLabelled("Add 🔥")
        tap("Done")
        until { compose.activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        val result = CameraResult.from(shadow.resultIntent)!!
        assertEquals("image/jpeg", result.mime)
        val edits = result.edits!!
        assertEquals("mono", edits.look.filter)
        assertEquals(listOf("🔥"), edits.layers.map { it.text })
        // Handed back through the app's FileProvider: the studio's render, a JPEG at the feed size of the whole photo.
        assertEquals("app.momentum.spaces.photos", result.uri.authority)
        val jpeg = ImageIO.read(File(ShellStart.app.cacheDir, "edited/" + result.uri.lastPathSegment))
        assertEquals(800 to 600, jpeg.width to jpeg.height)
    }
}
