package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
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

/** Stories (SOC-8) and highlights (SOC-9). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SocialStoriesJobsTest {
    // Set up before MainActivity starts, so the first stories fetch already has them: a second story of Dev's,
    // one live story of Asha's and one of hers from two days ago (in her archive only).
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        it.read { s ->
            val asha = s.userByMomentumId(TestCore.ASHA)!!.id
            val dev = s.userByMomentumId("VNW-3051-DM-2002")!!.id
            listOf(Triple(dev, "Marking done, finally", 30L), Triple(asha, "Library roof at dusk", 10L), Triple(asha, "Exam hall, empty", 2 * 24 * 60L))
                .forEach { (who, caption, minutesAgo) ->
                    val p = SocialPost(StandInState.newId(), who, "story", caption, "public", s.now() - minutesAgo * 60_000, null, null, false)
                    s.social.posts[p.id] = p
                }
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val asha get() = ShellStart.ashaId

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** A node whose click is labelled [label] (what TalkBack reads for it). */
    private fun labelled(label: String) =
        SemanticsMatcher("click labelled $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    private fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); done() }

    private fun storyId(caption: String) = core.read { s -> s.social.posts.values.first { it.caption == caption }.id }

    /** Waits until the story viewer shows [caption] as story [n] of [of], then taps on (right) or back (left third). */
    private fun tapStory(caption: String, n: Int, of: Int, on: Boolean) {
        compose.waitUntil(15_000) { shows(caption) && shows("$n of $of") }
        compose.onAllNodes(isRoot()).onLast().performTouchInput { click(if (on) centerRight else centerLeft) }
    }

    @Test // SOC-8
    fun theStoriesRowLeadsWithMineAndItsViewerGoesOnAndBackMarkingEachSeen() {
        compose.waitForText("For you")
        val mine = labelled("Watch Asha Verma's story")
        val devs = labelled("Watch Dev Malhotra's story")
        // Her story is in the row before the app knows her profile id, as anyone's beside the add cell; once it
        // knows, hers takes the add cell's place, so the wait asks for the add cell gone too.
        compose.waitUntil(15_000) { has(mine) && has(devs) && !shows("Your story") }
        // Hers leads the row; Dev's are new to her.
        assertTrue(compose.onNode(mine).fetchSemanticsNode().boundsInRoot.left < compose.onNode(devs).fetchSemanticsNode().boundsInRoot.left)
        assertEquals("New", compose.onNode(devs).fetchSemanticsNode().config[SemanticsProperties.StateDescription])
        compose.onNode(devs).performClick()
        // Oldest first: on, back, on, and on past his last closes the viewer.
        tapStory("Grading marathon tonight", 1, 2, on = true)
        tapStory("Marking done, finally", 2, 2, on = false)
        tapStory("Grading marathon tonight", 1, 2, on = true)
        tapStory("Marking done, finally", 2, 2, on = true)
        compose.waitUntil(15_000) { !shows("Marking done, finally") }
        compose.waitUntil(15_000) { compose.onNode(devs).fetchSemanticsNode().config.getOrNull(SemanticsProperties.StateDescription) == "Seen" }
        val seen = ShellStart.prefs("momentum-stories").getStringSet("seen:$asha", emptySet())!!
        assertEquals(setOf(storyId("Grading marathon tonight"), storyId("Marking done, finally")), seen)
        // Hers plays from the row too.
        compose.onNode(mine).performClick()
        compose.waitUntil(15_000) { shows("Library roof at dusk") && shows("1 of 1") }
        compose.onAllNodes(hasContentDescription("Close")).onLast().performClick()
        compose.waitUntil(15_000) { !shows("Library roof at dusk") }
        assertTrue(storyId("Library roof at dusk") in ShellStart.prefs("momentum-stories").getStringSet("seen:$asha", emptySet())!!)
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/v2/profiles/me/stories" && it.status == 200 } })
    }

    // No wider than Robolectric's default 320dp: wider, a dialog holding a text field never lets Compose go idle
    // on the test host (robolectric/robolectric#8460), and New highlight is such a dialog.
    @Test // SOC-9
    @Config(qualifiers = "w320dp-h1400dp")
    fun aHighlightIsMadeFromTheArchivePlayedAndRemoved() {
        compose.waitForText("For you")
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("@asha_verma")
        compose.waitUntil(15_000) { has(labelled("New highlight")) }
        compose.onNode(labelled("New highlight")).performClick()
        compose.waitForText("Exam hall, empty")
        compose.onNodeWithText("Library roof at dusk").performClick()
        compose.onNodeWithText("Exam hall, empty").performClick()
        // No title: refused, and the dialog stays.
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("Choose a title and 1–100 stories.")
        compose.onNode(hasSetTextAction()).performTextInput("Finals week")
        compose.onNodeWithText("Add").performClick()
        until { core.read { it.profiles.highlights.values.any { h -> h.title == "Finals week" } } }
        val made = core.read { it.profiles.highlights.values.single() }
        assertEquals(listOf(storyId("Library roof at dusk"), storyId("Exam hall, empty")), made.storyIds)
        assertEquals(storyId("Library roof at dusk"), made.cover)
        // It plays in the story viewer, the day-old story too.
        val play = labelled("Play Finals week")
        compose.waitUntil(15_000) { has(play) && !shows("Exam hall, empty") }
        compose.onNode(play).performClick()
        tapStory("Library roof at dusk", 1, 2, on = true)
        tapStory("Exam hall, empty", 2, 2, on = true)
        compose.waitUntil(15_000) { !shows("Exam hall, empty") }
        // A long press removes it once confirmed.
        compose.onNode(play).performTouchInput { longClick() }
        compose.waitForText("Remove Finals week?")
        compose.onNodeWithText("Remove").performClick()
        until { core.read { it.profiles.highlights.isEmpty() } }
        compose.waitForText("Highlight removed.")
        assertFalse(has(play))
    }
}
