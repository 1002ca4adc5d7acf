package app.momentum.spaces

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.momentum.stubs.OrgSocialPage
import app.momentum.stubs.StandInState
import app.momentum.stubs.SocialPost
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The organisation page as its manager sees it: edit, logo and cover, the team and who may post as the page.
 *
 * A phone no wider than a dialog's preferred width (320dp): on a wider screen the window manager measures a dialog
 * window twice a pass (at that width, then wider), and under Robolectric a dialog with text fields is then laid out
 * again on every frame, so Compose never goes idle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp", shadows = [ShadowTestImageDecoder::class])
class SocialOrgJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val asha get() = ShellStart.ashaId

    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); done() }

    /** Northwind's page, which Asha manages as an admin of the university, with one post of Dev's. */
    private fun northwindPage(): OrgSocialPage = core.read { s ->
        val uni = s.organizations.values.first()
        uni.roles.getValue(asha) += "admin"
        val dev = s.userByMomentumId("VNW-3051-DM-2002")!!.id
        val page = OrgSocialPage(StandInState.newId(), uni.id, "Northwind University", "education", "University", true, bio = "News from Northwind.")
        s.orgPages.pages[page.id] = page
        val p = SocialPost(StandInState.newId(), dev, "feed", "Convocation is on 12 March. #northwind", "public", s.social.stamp(s.now()), null, null, false)
        s.social.posts[p.id] = p
        s.orgPages.authored[p.id] = page.id
        page
    }

    private fun clickLabelled(label: String) =
        SemanticsMatcher("click labelled $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    /** The page's own menu: the topmost More options (its posts have one each). */
    private fun pageMenu(item: String) {
        val more = compose.onAllNodes(hasContentDescription("More options")).fetchSemanticsNodes()
        compose.onAllNodes(hasContentDescription("More options"))[more.indices.minBy { more[it].boundsInRoot.top }].performClick()
        compose.waitForText(item)
    }

    /** A real 800 × 600 JPEG, as the photo picker would hand it over. */
    private fun photo(name: String): Uri {
        val file = File(ShellStart.app.cacheDir, "gallery/$name.jpg").apply { parentFile!!.mkdirs() }
        val image = BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 800) for (y in 0 until 600) image.setRGB(x, y, if (x < 400) 0x3366CC else 0xCC9933)
        ImageIO.write(image, "jpg", file)
        return Uri.fromFile(file)
    }

    /** Presses [button] in the edit dialog and hands the photo picker's answer back: the picker is another app. */
    private fun pick(button: String, name: String) {
        compose.onNodeWithText(button).performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val asked = activity.nextStartedActivityForResult
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo(name)))
    }

    /** The switch on [name]'s row of the team. */
    private fun switchOf(name: String): SemanticsNodeInteraction {
        // The team's switches come with its answer.
        compose.waitUntil(15_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // The sheet's row is the last: a suggestion card behind the sheet may name the same person.
        val row = compose.onAllNodesWithText(name).onLast().fetchSemanticsNode().boundsInRoot.center.y
        val switches = compose.onAllNodes(isToggleable()).fetchSemanticsNodes()
        return compose.onAllNodes(isToggleable())[switches.indices.minBy { abs(switches[it].boundsInRoot.center.y - row) }]
    }

    @Test // SOC-22
    fun aManagerEditsThePageSetsItsLogoAndCoverAndLetsAMemberPostAsIt() {
        val page = northwindPage()
        val mira = core.read { it.userByMomentumId(TestCore.MIRA)!!.id }
        compose.waitForText("For you")
        compose.onNodeWithText("Following").performClick()
        compose.waitForText("Convocation is on 12 March", substring = true)
        compose.onAllNodes(clickLabelled("Open Northwind University's profile"))[0].performClick()
        compose.waitForText("News from Northwind.")
        pageMenu("Edit page")

        // Edit: website and location.
        compose.onNodeWithText("Edit page").performClick()
        compose.waitForText("Change logo")
        compose.onNode(hasSetTextAction() and hasText("Website", substring = true)).performTextInput("https://northwind.example")
        compose.onNode(hasSetTextAction() and hasText("Location")).performTextInput("Pune")
        compose.onNodeWithText("Save").performClick()
        until { page.revision == 2 }
        assertEquals(Triple("News from Northwind.", "https://northwind.example", "Pune"), Triple(page.bio, page.website, page.location))
        compose.waitForText("Page updated.")
        compose.waitForText("northwind.example")
        compose.waitForText("Pune")

        // Logo and cover: photos picked, encoded by the app as JPEGs and sent to the page.
        pageMenu("Edit page")
        compose.onNodeWithText("Edit page").performClick()
        compose.waitForText("Change logo")
        pick("Change logo", "crest")
        until { page.logo != null }
        compose.waitForText("Logo updated.")
        pick("Change cover", "campus")
        until { page.cover != null }
        compose.waitForText("Cover updated.")
        compose.onNodeWithText("Cancel").performClick()
        core.read { s ->
            listOf(page.logo, page.cover).forEach { id ->
                val media = s.reels.media.getValue(id!!)
                assertEquals("image/jpeg", media.mime)
                val jpeg = ImageIO.read(ByteArrayInputStream(media.data))
                assertEquals(800 to 600, jpeg.width to jpeg.height)
            }
        }

        // The team: Mira may post as the page once Asha confirms with her password; a wrong one is refused.
        pageMenu("Social media team")
        compose.onNodeWithText("Social media team").performClick()
        compose.waitForText("Mira Joshi")
        switchOf("Mira Joshi").performClick()
        compose.waitForText("Let Mira Joshi post as the page?")
        compose.onNode(hasSetTextAction() and hasText("Your password")).performTextInput("not my password")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("That password isn't right.")
        assertFalse(mira in page.socialRole)
        compose.onNode(hasSetTextAction() and hasText("Your password")).performTextReplacement(TestCore.ASHA_PASSWORD)
        compose.onNodeWithText("Confirm").performClick()
        until { mira in page.socialRole }
        compose.waitForText("Can post as the page")
        compose.waitForText("Let Mira Joshi post as the page", substring = true)
        assertEquals("Let Mira Joshi post as the page", page.audit.last().first)
    }
}
