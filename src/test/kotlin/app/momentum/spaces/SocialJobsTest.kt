package app.momentum.spaces

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private fun AndroidComposeTestRule<*, *>.shows(text: String) =
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** The action ([label], e.g. "Like") on the card of the post starting with [caption]: the nearest below it. */
private fun AndroidComposeTestRule<*, *>.actionOn(caption: String, label: String): SemanticsNodeInteraction {
    val text = onNodeWithText(caption, substring = true).fetchSemanticsNode().boundsInRoot
    val matcher = hasContentDescription(label)
    val nodes = onAllNodes(matcher).fetchSemanticsNodes()
    val i = nodes.withIndex().filter { it.value.boundsInRoot.top >= text.bottom - 1f }.minByOrNull { it.value.boundsInRoot.top }?.index
    assertTrue("no $label under $caption", i != null)
    return onAllNodes(matcher)[i!!]
}

// A tall phone, so a few cards show whole above the island.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SocialJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val asha get() = ShellStart.ashaId
    private val dev get() = core.read { it.userByMomentumId("VNW-3051-DM-2002")!!.id }

    private fun post(caption: String) = core.read { s -> s.social.posts.values.first { it.caption.startsWith(caption) } }

    /** Waits until the stand-in holds [done]; the main thread runs meanwhile, so the app's coroutines go on. */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); done() }

    private fun home() {
        compose.waitForText("For you")
        compose.waitForIdle()
    }

    @Test // SOC-1
    fun scopeChipsLoadTheFollowingAndDiscoverTimelines() {
        // Asha stops following Dev: her Following is her own posts, Discover adds Dev's public ones.
        core.read { it.profiles.follows.remove(asha to dev) }
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText("Sunrise from the library roof", substring = true)
        assertFalse(compose.shows("Office hours move"))
        compose.onNodeWithText("Discover").performClick()
        compose.waitForText("Office hours move", substring = true)
        // Dev's followers-only post stays out of Asha's Discover now she doesn't follow him.
        assertFalse(compose.shows("Reading list for the break"))
    }

    @Test // SOC-5
    fun likeSaveAndRepostChangeTheCountsAndTheServer() {
        home()
        compose.onNodeWithText("Following").performClick()
        val sunrise = "Sunrise from the library roof"
        compose.waitForText(sunrise, substring = true)
        compose.actionOn(sunrise, "Like").performClick()
        until { asha in post(sunrise).likes }
        compose.actionOn(sunrise, "Repost").performClick()
        until { asha in post(sunrise).reposts }
        compose.actionOn(sunrise, "Save").performClick()
        until { asha in post(sunrise).saves }
        // Dev's like and Asha's now, and Asha's repost: once the last answer is in, the card shows the counts and states.
        assertEquals(2, post(sunrise).likes.size)
        compose.waitUntil(15_000) { runCatching { compose.actionOn(sunrise, "Unsave"); compose.actionOn(sunrise, "Undo repost") }.isSuccess }
        compose.actionOn(sunrise, "Unlike").assert(hasText("2"))
        compose.actionOn(sunrise, "Undo repost").assert(hasText("1"))
    }

    @Test // SOC-3, SOC-4
    fun createAsksForTheTermsOnceThenPublishesTheDraft() {
        core.read { it.social.terms.remove(asha) }
        home()
        compose.onNode(hasContentDescription("Create")).performClick()
        compose.waitForText("Agree")
        compose.onNodeWithText("Agree").performClick()
        until { core.read { it.social.terms[asha] } != null }
        compose.waitForText("What's happening?")
        compose.onNode(hasSetTextAction()).performTextInput("Lab notes are up #cs201")
        compose.onNodeWithText("Post").performClick()
        until { core.read { s -> s.social.posts.values.any { it.caption == "Lab notes are up #cs201" && it.author == asha } } }
        compose.waitForText("Lab notes are up", substring = true)
    }
}
