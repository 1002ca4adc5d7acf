/*
 * Drives the post composer of MainActivity, signed in as ASHA, with native graphics, so photos are
 * really decoded and re-encoded. Each photo is written as a two-tone PNG and handed to the
 * composer by answering its picker intent. The test then edits, reorders or merges the photos into
 * a collage through the UI. After Post, it waits for the post to appear in the shared TestCore
 * state, reads back the stored media in order, and checks their sizes and the colours of pixels
 * sampled at fixed points. Tiles and filters are found by the label on their click action, not by
 * visible text.
 */
package app.momentum.spaces

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import app.momentum.stubs.SocialPost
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
import org.robolectric.annotation.GraphicsMode

/** The post composer's photos (Asha): picked, edited, reordered, made into a collage and posted (real pixels: native graphics). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposerPhotosJobsTest {
    /**
     * Declared before the rule, so the fresh state and ShellStart.prepare() are in place when the
     * rule field is initialised; posted() and media() read this same state.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each poll first lets the UI settle, so the condition sees the latest recomposition.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); done() }

    /**
     * Matches the label on a node's click action, which is how the composer's tiles ("Edit photo
     * 1") and the editor's filters are told apart when they have no usable text.
     */
    private fun labelled(label: String) = SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    /**
     * Unlike an assertion, this returns false when nothing matches, so it can sit inside
     * waitUntil.
     */
    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** A real [w] × [h] photo, [left] on its left half and [right] on its right, shared as the photo picker would. */
    private fun photo(name: String, left: Int, right: Int = left, w: Int = 800, h: Int = 600): Uri {
        // With the default w = 800, the colour switches at x = 400.
        val file = File(ShellStart.app.cacheDir, "shared-photos/$name.png").apply { parentFile!!.mkdirs() }
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) image.setRGB(x, y, if (x < w / 2) left else right)
        // PNG keeps the colours exact, so any colour shift seen later comes from the app's own
        // encoding.
        ImageIO.write(image, "png", file)
        // getUriForFile throws IllegalArgumentException if the file lies outside the provider's
        // configured paths.
        return FileProvider.getUriForFile(ShellStart.app, "app.momentum.spaces.photos", file)
    }

    /** Add a photo, one by one: the system photo picker is another app, so the photo it hands back is given here. */
    private fun pick(vararg photos: Uri) = photos.forEach { photo ->
        compose.onNodeWithText("Add a photo").performClick()
        // Lets the click's picker launch be recorded first; nextStartedActivityForResult consumes
        // that request, so each photo needs its own click.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, asked.intent.action)
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo))
        compose.waitForIdle()
    }

    private fun newPost(text: String) {
        compose.waitForText("For you")
        compose.waitForIdle()
        compose.onNode(hasContentDescription("Create")).performClick()
        compose.waitForText("What's happening?")
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    /**
     * Stays null until the app's upload lands; it matches on exact caption and author, so the
     * tests use distinct captions.
     */
    private fun posted(caption: String): SocialPost? = core.read { s -> s.social.posts.values.firstOrNull { it.caption == caption && it.author == ShellStart.ashaId } }

    /**
     * Decodes each stored item in the post's media order; getValue throws if the post or an item
     * is missing.
     */
    private fun media(post: SocialPost): List<BufferedImage> = core.read { s ->
        s.reels.postMedia.getValue(post.id).map { ImageIO.read(s.reels.media.getValue(it).data.inputStream()) }
    }

    /**
     * Splits a packed RGB int into its channels: for example, 0x3366CC gives (51, 102, 204).
     */
    private fun rgb(image: BufferedImage, x: Int, y: Int) = image.getRGB(x, y).let { Triple(it shr 16 and 0xFF, it shr 8 and 0xFF, it and 0xFF) }

    /**
     * A pixel counts as grey when its channels differ by at most 15; for example, (120, 118, 125)
     * has a spread of 7 and passes.
     */
    private fun grey(c: Triple<Int, Int, Int>) = maxOf(c.first, c.second, c.third) - minOf(c.first, c.second, c.third) < 16

    /** Near [want] (0xRRGGBB), give or take JPEG's losses. */
    private fun near(c: Triple<Int, Int, Int>, want: Int) =
        listOf(c.first - (want shr 16 and 0xFF), c.second - (want shr 8 and 0xFF), c.third - (want and 0xFF)).all { kotlin.math.abs(it) < 24 }

    @Test // REL-14
    fun twoPickedPhotosAreEditedReorderedAndPostedAndThreeMakeACollage() {
        newPost("Lake day, before and after")
        pick(photo("lake", 0x3366CC, 0xCC9933), photo("field", 0x339933))
        // The second tile's label appearing means both picks have been laid out.
        compose.waitUntil(15_000) { shows(labelled("Edit photo 2")) }
        // The first photo in the photo studio: the Mono filter, then Done; its tile is marked edited.
        compose.onNode(labelled("Edit photo 1")).performClick()
        compose.waitForText("Filters")
        // filters() has to run while Normal is still in the row, because it finds the row through
        // that child.
        filters().performScrollToNode(labelled("Mono"))
        compose.onNode(labelled("Mono")).performClick()
        compose.onNode(hasText("Done") and hasClickAction()).performClick()
        // The tile's marker confirms that the studio's Done returned an edit before the photos are
        // reordered.
        compose.waitForText("✦ Edited")
        // The field goes first.
        compose.onNodeWithContentDescription("Move photo 2 earlier").performClick()
        compose.onNodeWithText("Post").performClick()
        until { posted("Lake day, before and after") != null }
        // The destructuring relies on stored order matching the composer's order after the move:
        // field first, then lake.
        val (field, lake) = media(posted("Lake day, before and after")!!)
        // The field as picked, the lake as the studio rendered it: grey on both halves.
        assertEquals(800 to 600, field.width to field.height)
        assertTrue("${rgb(field, 100, 300)}", near(rgb(field, 100, 300), 0x339933))
        assertEquals(800 to 600, lake.width to lake.height)
        assertTrue("${rgb(lake, 100, 300)} ${rgb(lake, 700, 300)}", grey(rgb(lake, 100, 300)) && grey(rgb(lake, 700, 300)))
        // The left half started with red 0x33 against 0xCC on the right, so its grey must stay the
        // darker one; this shows the render kept the picture rather than a flat fill.
        assertTrue(rgb(lake, 100, 300).first < rgb(lake, 700, 300).first)
        // The composer must be closed before the next newPost, which waits for the feed and opens
        // a fresh composer.
        compose.waitUntil(15_000) { !shows(hasText("What's happening?")) }

        // A collage needs two photos or more; three make one tall photo, the first across the top.
        newPost("Three greens")
        // A 600 × 900 photo, on its own, so the collage is refused at first.
        pick(photo("moss", 0x2E7D32, w = 600, h = 900))
        compose.waitUntil(15_000) { shows(labelled("Edit photo 1")) }
        compose.onNodeWithText("Make a collage").performClick()
        compose.waitForText("Choose at least 2 photos for a collage.")
        pick(photo("lime", 0xAFB42B), photo("sea", 0x00838F))
        compose.waitUntil(15_000) { shows(labelled("Edit photo 3")) }
        compose.onNodeWithText("Make a collage").performClick()
        // One tile left (photo 1 present, photo 2 gone) means the three photos were merged into
        // one.
        compose.waitUntil(15_000) { shows(labelled("Edit photo 1")) && !shows(labelled("Edit photo 2")) }
        compose.onNodeWithText("Post").performClick()
        until { posted("Three greens") != null }
        val collage = media(posted("Three greens")!!).single()
        // The collage is 1080 × 1920 whatever the input sizes (600 × 900 and 800 × 600 here).
        // (540, 480) sits in the top half for the first photo. (270, 1440) and (810, 1440) sit in
        // the bottom-left and bottom-right for the second and third.
        assertEquals(1080 to 1920, collage.width to collage.height)
        assertTrue(near(rgb(collage, 540, 480), 0x2E7D32))
        assertTrue(near(rgb(collage, 270, 1440), 0xAFB42B))
        assertTrue(near(rgb(collage, 810, 1440), 0x00838F))
    }

    @Test // REL-14
    fun aPulsePhotoGetsAQuickLookInThePhotoEditorBakedIntoItsUpload() {
        compose.waitForText("For you")
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Mode switcher").performClick()
        compose.waitForText("Your Spaces")
        // "Pulse" matches more than one node in the switcher; the last match is the one clicked.
        compose.onAllNodesWithText("Pulse").onLast().performClick()
        // The switcher must be closed before Create is pressed.
        compose.waitUntil(15_000) { !shows(hasText("Your Spaces")) }
        compose.onNode(hasContentDescription("Create")).performClick()
        compose.waitForText("What's happening?")
        compose.onNode(hasSetTextAction()).performTextInput("Lake, in mono")
        pick(photo("lake", 0x3366CC, 0xCC9933))
        compose.waitUntil(15_000) { shows(labelled("Edit photo 1")) }
        compose.onNode(labelled("Edit photo 1")).performClick()
        // On this path the editor is detected by "Adjust" rather than "Filters".
        compose.waitForText("Adjust")
        filters().performScrollToNode(labelled("Mono"))
        compose.onNode(labelled("Mono")).performClick()
        compose.onNode(hasText("Done") and hasClickAction()).performClick()
        // Here the tile's marker names the look itself.
        compose.waitForText("✦ Mono")
        compose.onNodeWithText("Post").performClick()
        until { posted("Lake, in mono") != null }
        // The look is baked into the upload: grey on both halves, the blue half the darker.
        val lake = media(posted("Lake, in mono")!!).single()
        assertEquals(800 to 600, lake.width to lake.height)
        assertTrue("${rgb(lake, 100, 300)} ${rgb(lake, 700, 300)}", grey(rgb(lake, 100, 300)) && grey(rgb(lake, 700, 300)))
        assertTrue(rgb(lake, 100, 300).first < rgb(lake, 700, 300).first)
    }

    /** The editor's row of filters (kept by its node id: its first filter, Normal, scrolls away). */
    private fun filters(): SemanticsNodeInteraction {
        // fetchSemanticsNode fails unless exactly one scrollable node has a Normal child. The
        // returned matcher keeps pointing at that node by its id after Normal scrolls off.
        val id = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(labelled("Normal"))).fetchSemanticsNode().id
        return compose.onNode(SemanticsMatcher("node $id") { it.id == id })
    }
}
