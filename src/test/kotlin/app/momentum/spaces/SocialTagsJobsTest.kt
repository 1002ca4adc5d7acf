package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import app.momentum.stubs.PostTag
import app.momentum.stubs.SocialPost
import app.momentum.stubs.StandInState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** In the tags sheet's list (the one with its "Waiting for you" heading), not the feed behind it. */
private val inSheet = hasAnyAncestor(hasScrollToIndexAction() and hasAnyDescendant(hasText("Waiting for you")))

/** The [text] node of the tags sheet nearest below the one showing [above] (a button under its row's text). */
private fun AndroidComposeTestRule<*, *>.under(above: String, text: String): SemanticsNodeInteraction {
    val top = onNode(hasText(above, substring = true) and inSheet).fetchSemanticsNode().boundsInRoot.bottom
    val nodes = onAllNodes(hasText(text) and inSheet).fetchSemanticsNodes()
    val i = nodes.withIndex().filter { it.value.boundsInRoot.top >= top - 1f }.minByOrNull { it.value.boundsInRoot.top }?.index
    assertTrue("no $text under $above", i != null)
    return onAllNodes(hasText(text) and inSheet)[i!!]
}

// A tall phone, so the composer and the tags sheet show whole.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SocialTagsJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    /**
     * Tags of Asha's waiting before the app starts: three by Dev, one of them on a post he has since deleted, and
     * one by Mira, whom Asha doesn't follow.
     */
    private val tagsOfAsha = core.read { s ->
        val dev = s.userByMomentumId("VNW-3051-DM-2002")!!.id
        val mira = s.userByMomentumId(TestCore.MIRA)!!.id
        val asha = s.userByMomentumId(TestCore.ASHA)!!.id
        val post = { caption: String -> s.social.posts.values.first { it.caption.startsWith(caption) }.id }
        fun tag(postId: String, by: String, minutesAgo: Long) =
            PostTag(StandInState.newId(), postId, asha, by, s.now() - minutesAgo * 60_000).also { s.tags.tags[it.id] = it }.id
        listOf(
            tag(post("Office hours move"), dev, 30),
            tag(post("Reminder: problem set 3"), dev, 20),
            tag(StandInState.newId(), dev, 10),
            tag(SocialPost(StandInState.newId(), mira, "feed", "Sketchbook, page one", "public", s.social.stamp(s.now()), null, null, false)
                .also { s.social.posts[it.id] = it }.id, mira, 5),
        )
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val asha get() = ShellStart.ashaId
    private fun id(momentumId: String) = core.read { it.userByMomentumId(momentumId)!!.id }

    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); done() }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun clickLabelled(label: String) =
        SemanticsMatcher("click labelled $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    /** Settings › Tags and mentions, from Inbox's You. */
    private fun openTagSettings() {
        compose.openSettings()
        compose.waitForText("Tags and mentions")
        compose.onNodeWithText("Tags and mentions").performClick()
        compose.waitForText("Who can tag or mention you")
    }

    @Test // SOC-12
    fun theComposerSuggestsMentionsAndTagsPeopleWhoAreAskedOnPosting() {
        val dev = id("VNW-3051-DM-2002")
        val mira = id(TestCore.MIRA)
        compose.waitForText("For you")
        compose.onNode(hasContentDescription("Create")).performClick()
        compose.waitForText("What's happening?")
        compose.onNode(hasSetTextAction()).performTextInput("Study group tonight with @mi")
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabelled("Mention Mira Joshi")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clickLabelled("Mention Mira Joshi")).performClick()
        compose.waitForText("Study group tonight with @mira_joshi ")
        // Two people tagged from the search; she can't tag herself, so she isn't offered. The search leaves her out
        // once the app has her profile id, which it loads on its own, so the search waits for it.
        compose.waitUntil(15_000) { ViewModelProvider(compose.activity)[SocialViewModel::class.java].myProfileId != null }
        compose.onNodeWithText("Add").performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("a")
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabelled("Tag Dev Malhotra")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(clickLabelled("Tag Asha Verma")).fetchSemanticsNodes().isEmpty())
        compose.onNode(clickLabelled("Tag Dev Malhotra")).performClick()
        compose.waitForText("Tagged: 1")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("mira")
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabelled("Tag Mira Joshi")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clickLabelled("Tag Mira Joshi")).performClick()
        compose.waitForText("Tagged: 2")
        compose.onNodeWithContentDescription("Remove Dev Malhotra").assertExists()
        compose.onNodeWithText("Post").performClick()
        // Mira, tagged and mentioned, is asked once; each tag waits for its person's answer.
        until {
            core.read { s ->
                val post = s.social.posts.values.firstOrNull { it.caption == "Study group tonight with @mira_joshi" && it.author == asha }
                post != null && s.tags.tags.values.filter { it.postId == post.id }.map { it.profileId }.sorted() == listOf(dev, mira).sorted()
            }
        }
        assertTrue(core.read { s -> s.tags.tags.values.filter { it.by == asha }.none { it.approved } })
        compose.waitForText("Posted to Feed.")
    }

    @Test // SOC-13
    fun tagRulesDropTagsFromOthersAndTheSheetApprovesOrRemovesTheRest() {
        val (office, reminder, gone, fromMira) = tagsOfAsha
        compose.waitForText("For you")
        openTagSettings()
        // Only people she follows may tag her now: Mira's tag is removed, the rest wait for her.
        compose.onNodeWithText("People you follow").performClick()
        until { core.read { s -> fromMira !in s.tags.tags } }
        compose.waitForText("Review tags · 3 waiting")
        assertEquals("following", ShellStart.prefs("profile_tags").getString("from:$asha", null))
        compose.onNodeWithText("Review tags · 3 waiting").performClick()
        compose.waitForText("Waiting for you")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Office hours move", substring = true) and inSheet).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("This post isn't available any more.")
        // A tag on a post that is gone can't be approved, only removed.
        compose.under("This post isn't available any more.", "Approve").assertIsNotEnabled()
        compose.under("Office hours move", "Approve").performClick()
        until { core.read { s -> s.tags.tags.getValue(office).approved } }
        compose.waitForText("On your profile")
        compose.waitForText("Request removal")
        compose.under("This post isn't available any more.", "Remove").performClick()
        until { core.read { s -> gone !in s.tags.tags } }
        compose.waitUntil(15_000) { !shows("This post isn't available any more.") }
        assertFalse(core.read { s -> s.tags.tags.getValue(reminder).approved })
    }
    @Test // SOC-12, SOC-13: the rules tags rest on
    fun tagsGoOnlyToPeopleWhoCanSeeThePostAndAllowedTagsApproveThemselvesWhenNotReviewed() {
        val (office, reminder, gone, fromMira) = tagsOfAsha
        val mira = id(TestCore.MIRA)
        // Mira has blocked Asha: she can't see Asha's post, so the server refuses her tag and the notice says so.
        core.read { s -> s.profiles.blocks[mira to asha] = s.now() }
        compose.waitForText("For you")
        compose.onNode(hasContentDescription("Create")).performClick()
        compose.waitForText("What's happening?")
        compose.onNode(hasSetTextAction()).performTextInput("Lab meetup, @mira_joshi and @nobody_here ")
        compose.onNodeWithText("Post").performClick()
        compose.waitForText("Posted to Feed. 1 person couldn't be tagged (they can't see this post).")
        assertTrue(core.read { s -> s.tags.tags.values.none { it.by == asha } })
        // Tags not reviewed by hand: those from people she follows are approved as they load, Mira's removed.
        openTagSettings()
        compose.onNodeWithText("People you follow").performClick()
        compose.waitForText("Review tags · 3 waiting")
        compose.onNode(isToggleable()).performClick()
        until { core.read { s -> listOf(office, reminder, gone).all { s.tags.tags.getValue(it).approved } && fromMira !in s.tags.tags } }
        compose.waitForText("Review tags")
        assertFalse(ShellStart.prefs("profile_tags").getBoolean("manual:$asha", true))
    }
}
