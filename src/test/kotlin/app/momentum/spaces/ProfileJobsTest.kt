package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.annotation.Config

/** Profiles and people from the signed-in shell (Asha) against the stand-in: her own page, others', following. */
// Taller than the host's default, so the first posts show under the header and the highlights row.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ProfileJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun idOf(username: String) = core.read { s -> s.users.values.first { it.username == username }.id }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun shell() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
    }

    /** The profile tab chip labelled [label] (the counts row has a "Posts" label too). */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    private fun followButton(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Role))

    @Test // PRO-1
    fun profileTabShowsMyCountsAndEachTabLoadsItsKind() {
        val me = idOf("asha_verma")
        shell()
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("@asha_verma")
        assertTrue(shows("CS at Northwind", substring = true))
        // 4 posts (the story isn't one), followed by Dev and Mira, following Dev.
        listOf("4" to "Posts", "2" to "Followers", "1" to "Following").forEach { (n, label) ->
            assertTrue("$n $label", compose.onAllNodes(hasText(n) and hasText(label)).fetchSemanticsNodes().isNotEmpty())
        }
        assertTrue(shows("Edit profile"))
        compose.waitForText("Sunrise from the library roof", substring = true)
        tab("Reels").performClick()
        compose.waitForText("Thirty seconds of the river walk", substring = true)
        assertFalse(shows("Sunrise from the library roof", substring = true))
        tab("Pulse").performClick()
        compose.waitForText("Anyone up for a study group", substring = true)
        assertTrue(shows("The coffee machine on floor 2", substring = true))
        val asked = core.read { s -> s.requests.filter { it.method == "GET" && it.path.startsWith("/api/v2/profiles/") }.map { it.path } }
        assertTrue(asked.toString(), "/api/v2/profiles/me" in asked)
        // One content page a tab (the log keeps paths without their ?kind=).
        assertTrue(asked.toString(), asked.count { it == "/api/v2/profiles/$me/content" } >= 3)
    }

    @Test // PRO-2 (PATCH /api/v2/profiles/me)
    fun editingMyProfileSavesTheChangedFieldsAndShowsThem() {
        shell()
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("Edit profile")
        compose.onNodeWithText("Edit profile").performClick()
        compose.waitForText("Private account")
        compose.onNode(hasSetTextAction() and hasText("Bio")).performTextReplacement("Night owl now. #northwind")
        compose.onNode(hasSetTextAction() and hasText("Website (https://…)")).performTextReplacement("https://asha.example")
        // The host's small screen leaves the dialog's switches below its edge: reach them by their click action.
        // In order: Show my ID, Private account, Archive my stories.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Private account")))[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Profile saved.")
        compose.waitForText("Night owl now.", substring = true)
        assertTrue(shows("asha.example"))
        core.read {
            val asha = it.userByMomentumId(TestCore.ASHA)!!
            assertEquals("Night owl now. #northwind", asha.bio)
            assertTrue(asha.private)
            assertEquals("Asha Verma", asha.name)
            assertEquals("https://asha.example", it.profiles.setting(asha.id, "website", null))
        }
    }

    @Test // PRO-2
    fun hidingLikeCountsOnMyPostsIsSwitchedInSettingsPrivacy() {
        val me = idOf("asha_verma")
        shell()
        compose.openSettings()
        compose.waitForText("Privacy")
        compose.onNodeWithText("Privacy").performClick()
        compose.waitForText("Hide like counts on my posts")
        val switch = compose.onNode(isToggleable() and hasAnySibling(hasText("Hide like counts on my posts")))
        // Dev's view of her posts: the cards show no count where likesHidden is set.
        fun hiddenForDev() = TestCore.followingOf(TestCore.DEV, "feed").filter { it.authorId == me }.also { assertTrue(it.isNotEmpty()) }.map { it.likesHidden }.distinct()
        assertEquals(listOf(false), hiddenForDev())
        switch.assertIsOff()
        switch.performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { it.profiles.setting(me, "hideLikeCounts", false) == true } }
        switch.assertIsOn()
        assertEquals(listOf(true), hiddenForDev())
    }

    @Test // PRO-4
    fun tappingAPostsAuthorOpensTheirProfileAndBackCloses() {
        val dev = idOf("dev_malhotra")
        shell()
        compose.waitForText("Office hours", substring = true)
        // His post's author row (the stories row over Feed names him too).
        compose.onAllNodes(SemanticsMatcher("opens his profile") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open Dev Malhotra's profile" })[0].performClick()
        compose.waitForText("@dev_malhotra")
        assertTrue(shows("Teaching data structures", substring = true))
        // Asha already follows Dev: no Follow button, Message instead of Edit profile.
        assertTrue(shows("Message"))
        assertFalse(shows("Edit profile"))
        assertTrue(core.read { s -> s.requests.any { it.method == "GET" && it.path == "/api/v2/profiles/$dev" && it.status == 200 } })
        compose.waitForText("Reading list for the break", substring = true)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(15_000) { !shows("@dev_malhotra") }
        assertTrue(shows("For you"))
    }

    @Test // PRO-5
    fun followingAPublicPersonFollowsAndAPrivateOneLeavesARequest() {
        val me = idOf("asha_verma")
        val dev = idOf("dev_malhotra")
        val mira = idOf("mira_joshi")
        // Asha stopped following Dev earlier.
        core.read { it.profiles.follows.remove(me to dev) }
        shell()
        compose.openFromSearch("dev", "Dev Malhotra")
        compose.waitForText("@dev_malhotra")
        followButton("Follow").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Following") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasText("1") and hasText("Followers")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(core.read { it.profiles.follows(me, dev) })

        compose.onNodeWithContentDescription("Back").performClick()
        compose.openFromSearch("mira", "Mira Joshi")
        compose.waitForText("@mira_joshi")
        assertTrue(shows("This account is private. Follow it to see its posts."))
        followButton("Follow").performClick()
        compose.waitForText("Requested")
        core.read {
            assertTrue(it.profiles.requested(me, mira))
            assertFalse(it.profiles.follows(me, mira))
        }
        assertTrue(shows("This account is private. Follow it to see its posts."))
        assertEquals(0, core.read { s -> s.requests.count { it.path.startsWith("/api/v2/profiles/$mira/content") && it.status == 200 } })
    }

    @Test // PRO-5
    fun aPrivateAccountAcceptsOneFollowRequestAndDeclinesAnotherFromItsProfile() {
        val me = idOf("asha_verma")
        val dev = idOf("dev_malhotra")
        val mira = idOf("mira_joshi")
        // Asha's account is private; Dev, then Mira, asked to follow her.
        core.askToFollow(me, dev, mira)
        shell()
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("Requests · 2")
        compose.onNodeWithText("Requests · 2").performClick()
        compose.acceptDevThenDeclineMira(core, me, dev, mira)
    }

    @Test // PRO-3 (native graphics: the upload's pixels are checked; the phone stays 320dp wide, as on a wider one
    // Robolectric never goes idle with the Edit profile dialog's text fields)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPhotoEditedInTheStudioBecomesMyProfilePhotoAndIsRemoved() {
        // A real 800 × 600 photo, half blue and half orange, as the photo picker hands it over.
        val lake = File(ShellStart.app.cacheDir, "shared-photos/lake.png").apply {
            parentFile!!.mkdirs()
            val image = BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 800) for (y in 0 until 600) image.setRGB(x, y, if (x < 400) 0x3366CC else 0xCC9933)
            ImageIO.write(image, "png", this)
        }
        val asha = idOf("asha_verma")
        shell()
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("Edit profile")
        // No photo yet: her initials stand in.
        fun initials() = compose.onAllNodes(clickLabel("Change profile photo") and hasText("AV")).fetchSemanticsNodes().isNotEmpty()
        assertTrue(initials())
        compose.onNode(clickLabel("Change profile photo")).performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, asked.intent.action)
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(ShellStart.app, "app.momentum.spaces.photos", lake)))
        // The photo studio: the Mono filter, then Done.
        compose.waitForText("Filters")
        filters().performScrollToNode(clickLabel("Mono"))
        compose.onNode(clickLabel("Mono")).performClick()
        compose.onNode(hasText("Done") and hasClickAction()).performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { it.profiles.photos.containsKey(asha) } }
        compose.waitForText("Profile photo updated.")
        compose.waitUntil(15_000) { !initials() }
        // Uploaded: the studio's render at the profile size, in grey (Mono) from both halves of the photo.
        val (_, mime, bytes) = core.read { it.profiles.photos.getValue(asha) }
        assertEquals("image/jpeg", mime)
        val jpeg = ImageIO.read(bytes.inputStream())
        assertEquals(640 to 640, jpeg.width to jpeg.height)
        listOf(jpeg.getRGB(20, 320), jpeg.getRGB(620, 320)).forEach { rgb ->
            val (r, g, b) = Triple(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
            assertTrue("grey, not $r/$g/$b", maxOf(r, g, b) - minOf(r, g, b) < 16)
        }
        // Removing it (under Edit profile) brings back the initials. (The dialog's foot is below the small screen's
        // edge: its buttons are reached by their click action.)
        compose.onNodeWithText("Edit profile").performClick()
        compose.waitForText("Remove profile photo")
        compose.onNodeWithText("Remove profile photo").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { !it.profiles.photos.containsKey(asha) } }
        compose.waitForText("Profile photo removed.")
        compose.onNodeWithText("Cancel").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { initials() }
    }

    private fun clickLabel(label: String) = SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    /** The editor's row of filters (kept by its node id: its first filter, Normal, scrolls away). */
    private fun filters(): SemanticsNodeInteraction {
        val id = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(clickLabel("Normal"))).fetchSemanticsNode().id
        return compose.onNode(SemanticsMatcher("node $id") { it.id == id })
    }
}
