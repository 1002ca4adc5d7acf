package app.momentum.spaces

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Watch mode against the stand-in's videos and channels (playback itself isn't decoded under Robolectric). */
@RunWith(RobolectricTestRunner::class)
class WatchJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val dev = "Dev Malhotra Lectures"
    private val lecture = "Linked lists in ten minutes"
    private val walk = "Monsoon walk by the lake"

    private fun AndroidComposeTestRule<*, *>.exists(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** From the shell's Your Spaces to the Watch mode's home. */
    private fun openWatch() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Mode switcher").performClick()
        compose.waitForText("Your Spaces")
        compose.onNodeWithText("Watch").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Channels")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Watch mode", compose.onNodeWithContentDescription("Mode switcher").fetchSemanticsNode().config[SemanticsProperties.StateDescription])
        compose.waitForText(lecture)
    }

    @Test // WAT-1
    fun watchHomeListsTheVideosAndChannelsOnlyTheSubscribedChannels() {
        openWatch()
        // Home: both long videos with their channels.
        compose.waitForText(walk)
        assertTrue(compose.exists("$dev ·", substring = true))
        assertTrue(compose.exists("Asha on the Road ·", substring = true))

        compose.onNodeWithContentDescription("Channels").performClick()
        // Asha follows Dev's channel only; her own channel's walk isn't a subscription.
        compose.waitUntil(15_000) { !compose.exists(walk) && compose.exists(lecture) }
        // Its short is listed below the lecture.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(lecture))).performScrollToNode(hasText("Big-O, visually"))
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/videos" && it.status == 200 } })
    }

    @Test // WAT-4
    fun likingSavingAndSubscribingFromThePlayerReachTheServer() {
        // Asha hasn't subscribed to Dev's channel yet.
        val channel = core.read { s -> s.watch.channels.values.first { it.name == dev }.also { it.subscribers.clear() } }
        openWatch()
        compose.onAllNodesWithText(lecture).onFirst().performClick()
        compose.waitForText("Like · 0")
        val asha = ShellStart.ashaId
        val video = core.read { s -> s.watch.videos.values.first { it.title == lecture } }
        // Each reply carries the whole video, so one tap's reply is let in before the next tap.
        fun settled(done: () -> Boolean) {
            compose.waitUntil(15_000) { core.read { done() } }
            Thread.sleep(300)
            compose.waitForIdle()
        }
        compose.onNodeWithText("Like · 0").performScrollTo().performClick()
        settled { video.likes == setOf(asha) }
        compose.waitForText("Like · 1")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        settled { video.saves == setOf(asha) }
        compose.waitForText("Saved")
        compose.onNodeWithText("Subscribe").performScrollTo().performClick()
        settled { channel.subscribers == setOf(asha) }
        compose.waitForText("1 subscribers")
        compose.waitForText("Subscribed")
        compose.onNodeWithText("Like · 1").assertExists()
        assertFalse(compose.exists("Couldn't", substring = true))
    }

    @Test // WAT-4
    fun aLikeTheServerRefusesIsTakenBackWithANotice() {
        openWatch()
        compose.onAllNodesWithText(lecture).onFirst().performClick()
        compose.waitForText("Like · 0")
        // The video is taken down while Asha watches.
        core.read { s -> s.watch.videos.values.removeAll { it.title == lecture } }
        compose.onNodeWithText("Like · 0").performScrollTo().performClick()
        compose.waitForText("Couldn't like that: This video isn't available.")
        compose.waitForText("Like · 0")
    }
}
