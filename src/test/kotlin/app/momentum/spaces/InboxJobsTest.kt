package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import app.momentum.stubs.Message
import app.momentum.stubs.StandInState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The inbox jobs from MainActivity: the chat list, a thread with its older pages, and sending a text. */
@RunWith(RobolectricTestRunner::class)
class InboxJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        // Sixty older messages with Dev from two days ago, so his thread has more than one page.
        it.read { s ->
            val asha = s.userByMomentumId(TestCore.ASHA)!!.number
            val dev = s.userByMomentumId(DEV)!!.number
            val start = s.now() - 2 * 86_400_000L
            repeat(60) { i ->
                val (from, to) = if (i % 2 == 0) dev to asha else asha to dev
                s.inbox.messages.add(0, Message(StandInState.newId(), StandInState.newId(), from, to, "text", "Old note $i", start + i * 60_000L))
            }
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The chat list, from the shell's Inbox button. */
    private fun openInbox() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Inbox").performClick()
        compose.waitForText("Great, see you then.")
    }

    private fun openThread(name: String) {
        compose.onNodeWithText(name).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Whether the text [text] is drawn bold (an unread chat's title). */
    private fun bold(text: String): Boolean {
        val node = compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
        val layout = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        return layout.first().layoutInput.style.fontWeight == FontWeight.Bold
    }

    /** The unread-chats count that InboxViewModel hands the modes widget. */
    private fun unreadBadge() = ShellStart.prefs("momentum-modes-widget").getInt("chats:${ShellStart.ashaId}", -1)

    @Test // INB-1
    fun theInboxListsEachChatWithItsLastMessageAndUnreadUntilOpened() {
        openInbox()
        compose.waitForText("Are you going to the study group tomorrow?")
        assertTrue(shows("Dev Malhotra") && shows("Mira Joshi"))
        // Newest first: Mira's message is from 45 minutes ago, Dev's from four hours ago.
        val mira = compose.onNodeWithText("Mira Joshi", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
        val dev = compose.onNodeWithText("Dev Malhotra", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
        assertTrue(mira < dev)
        assertTrue(bold("Mira Joshi") && bold("Dev Malhotra"))
        compose.waitUntil(15_000) { unreadBadge() == 2 }

        openThread("Mira Joshi")
        // Seen once the thread's first page has arrived: it is marked read, and the widget's count drops.
        compose.waitUntil(15_000) { !shows("Dev Malhotra") && shows("Are you going to the study group tomorrow?") }
        compose.waitUntil(15_000) { unreadBadge() == 1 }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Dev Malhotra")
        compose.waitUntil(15_000) { compose.waitForIdle(); !bold("Mira Joshi") }
        assertTrue(bold("Dev Malhotra"))
    }

    @Test // INB-2
    fun openingAThreadShowsTheNewestMessagesAndEarlierOnesPageIn() {
        openInbox()
        openThread("Dev Malhotra")
        compose.waitForText("Great, see you then.")
        assertTrue(shows("Hi Asha, did you get the slides for Thursday?"))
        // The newest page holds 50: the three seeded and the latest 47 old notes.
        val thread = compose.onAllNodes(hasScrollToIndexAction())
        thread[thread.fetchSemanticsNodes().size - 1].performScrollToIndex(0)
        compose.waitForText("Earlier messages")
        assertTrue(shows("Old note 13"))
        assertFalse(shows("Old note 12"))
        compose.onNodeWithText("Earlier messages").performClick()
        compose.waitForText("Old note 0")
        // That was the last page.
        compose.waitUntil(15_000) { !shows("Earlier messages") }
    }

    @Test // INB-3
    fun aTextSentFromAThreadShowsAsSentAndReachesThePeer() {
        openInbox()
        openThread("Dev Malhotra")
        compose.waitForText("Great, see you then.")
        compose.onNode(hasSetTextAction()).performTextInput("See you at nine in the library")
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("See you at nine in the library")
        compose.waitUntil(15_000) { !shows("Sending…") }
        assertFalse(shows("Not sent. Tap to try again."))
        val held = core.read { s ->
            val asha = s.userByMomentumId(TestCore.ASHA)!!.number
            val dev = s.userByMomentumId(DEV)!!.number
            s.inbox.messages.filter { it.from == asha && it.to == dev && it.content == "See you at nine in the library" }.size
        }
        assertEquals(1, held)
        // Back in the list, Dev's chat moved to the top with the new message as its last.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Mira Joshi")
        compose.waitForText("See you at nine in the library")
        val mira = compose.onNodeWithText("Mira Joshi", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
        val dev = compose.onNodeWithText("Dev Malhotra", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
        assertTrue(dev < mira)
    }

    private companion object {
        const val DEV = "VNW-3051-DM-2002"
    }
}
