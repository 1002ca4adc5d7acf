package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import app.momentum.stubs.SocialPost
import app.momentum.stubs.StandInState
import app.momentum.stubs.User
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** People around a profile (Asha): followers and following, blocking and reporting, close friends, suggestions, archive, messages. */
@RunWith(RobolectricTestRunner::class)
class ProfilePeopleJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    /** PRO-12's posts sharing links are Dev's before the app starts, so its first feed holds them. */
    @get:Rule(order = -2)
    val beforeStart = object : TestWatcher() {
        override fun starting(d: Description) {
            if (d.methodName != "sharedPostProfileAndVideoLinksShowAsCardsThatOpenThem") return
            core.read { s ->
                val dev = s.users.values.first { it.username == "dev_malhotra" }.id
                val mira = s.users.values.first { it.username == "mira_joshi" }.id
                val sunrise = s.social.posts.values.first { it.caption.startsWith("Sunrise from the library roof") }.id
                val lecture = s.watch.videos.values.first { it.title == "Linked lists in ten minutes" }.id
                listOf("Before Friday's quiz: momentum://video/$lecture", "Worth a look: momentum://post/$sunrise", "Our new TA for trees: momentum://profile/$mira").forEachIndexed { i, caption ->
                    SocialPost(StandInState.newId(), dev, "feed", caption, "public", s.now() + i, null, null, false).also { s.social.posts[it.id] = it }
                }
            }
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun idOf(username: String) = core.read { s -> s.users.values.first { it.username == username }.id }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun shell() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
    }

    private fun myProfile() {
        shell()
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("@asha_verma")
    }

    /** A new member of the stand-in who follows [followed] from now on. */
    private fun reader(s: StandInState, n: Int, followed: String): User {
        val two = n.toString().padStart(2, '0')
        val u = User(StandInState.newId(), "VNW-9$two${two}-RD-10$two", "pass $n", "Reader $two", "r$two", "normal", "adult", false, "active", 0L, "reader_$two")
        s.users[u.id] = u
        s.profiles.follows[u.id to followed] = s.now() + n
        return u
    }

    @Test // PRO-6
    fun followersPageOnScrollAndFollowingOpensAProfile() {
        val me = idOf("asha_verma")
        core.read { s -> (1..22).forEach { reader(s, it, me) } }
        myProfile()
        // (The readers came after the page first loaded its counts; the list itself is asked for now.)
        compose.onNode(hasText("Followers") and hasClickAction()).performClick()
        // Newest first, 20 a page: the last reader shows first, Dev and Mira are on the second page.
        compose.waitForText("Reader 22")
        assertFalse(shows("Mira Joshi"))
        val list = compose.listHolding("Reader 22")
        // Past the first page's last row (after the title), where the next page is asked for.
        list.performScrollToIndex(21)
        compose.waitUntil(15_000) { core.read { s -> s.requests.count { it.path == "/api/v2/profiles/$me/connections" && it.status == 200 } } == 2 }
        // Once the second page's rows are in.
        compose.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("Dev Malhotra")) }.isSuccess }
        list.performScrollToNode(hasText("Mira Joshi"))
        // A row opens that profile and closes the list.
        compose.onNodeWithText("Mira Joshi").performClick()
        compose.waitForText("@mira_joshi")
        assertFalse(shows("Reader 22"))
        // (My own page below shows a Back too while another profile is open.)
        compose.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        compose.waitForText("@asha_verma")

        compose.onNode(hasText("Following") and hasClickAction()).performClick()
        compose.waitForText("Dev Malhotra")
        assertFalse(shows("Reader 22"))
        compose.onNodeWithText("Dev Malhotra").performClick()
        compose.waitForText("@dev_malhotra")
    }

    @Test // PRO-8
    fun reportAndBlockFromAProfileThenUnblockUnderPrivacy() {
        val me = idOf("asha_verma")
        val dev = idOf("dev_malhotra")
        val mira = idOf("mira_joshi")
        // Mira was blocked earlier.
        core.read { s -> s.profiles.blocks[me to mira] = s.now() - StandInState.DAY }
        shell()
        compose.waitForText("Office hours", substring = true)
        // His post's author row (the stories row over Feed names him too).
        compose.onAllNodes(SemanticsMatcher("opens his profile") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open Dev Malhotra's profile" })[0].performClick()
        compose.waitForText("@dev_malhotra")
        // (The feed's posts below have their own.)
        val more = compose.onNode(hasContentDescription("More options") and hasAnySibling(hasText("@dev_malhotra")))
        more.performClick()
        compose.onNodeWithText("Report").performClick()
        compose.waitForText("Report Dev Malhotra")
        // No reason chosen yet: nothing to send.
        compose.onNode(hasText("Report") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Harassment").performClick()
        compose.onNode(hasText("Report") and hasClickAction()).performClick()
        compose.waitUntil(15_000) { core.read { s -> s.profiles.reports.toList() } == listOf(Triple(me, dev, "Harassment")) }

        more.performClick()
        compose.onNodeWithText("Block").performClick()
        compose.waitUntil(15_000) { !shows("@dev_malhotra") }
        core.read { s ->
            assertTrue(s.profiles.blocks.containsKey(me to dev))
            assertFalse(s.profiles.follows(me, dev))
        }

        compose.openSettings()
        compose.waitForText("Personal controls")
        compose.onNodeWithText("Privacy").performScrollTo().performClick()
        // (The feed stays composed below the settings page.)
        fun unblock(name: String) = hasText("Unblock") and hasAnySibling(hasText(name))
        compose.waitUntil(15_000) { compose.onAllNodes(unblock("Dev Malhotra")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, compose.onAllNodes(hasText("Unblock")).fetchSemanticsNodes().size)
        compose.beside("Unblock", "Dev Malhotra").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(unblock("Dev Malhotra")).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, compose.onAllNodes(unblock("Mira Joshi")).fetchSemanticsNodes().size)
        core.read { s ->
            assertFalse(s.profiles.blocks.containsKey(me to dev))
            assertTrue(s.profiles.blocks.containsKey(me to mira))
        }
    }

    @Test // PRO-7
    fun closeFriendsAddsFromSearchAndRemoves() {
        val me = idOf("asha_verma")
        val dev = idOf("dev_malhotra")
        val mira = idOf("mira_joshi")
        shell()
        compose.openSettings()
        compose.waitForText("Personal controls")
        compose.onNodeWithText("Close friends").performScrollTo().performClick()
        compose.waitForText("No one yet. Add people below.")
        val search = compose.onNode(hasSetTextAction())
        fun button(label: String, name: String) = hasText(label) and hasClickAction() and hasAnySibling(hasText(name))
        fun waitFor(label: String, name: String) =
            compose.waitUntil(15_000) { compose.onAllNodes(button(label, name)).fetchSemanticsNodes().isNotEmpty() }
        search.performTextInput("dev")
        // The button names how Asha follows Dev; here it adds him to the list.
        waitFor("Following", "Dev Malhotra")
        compose.beside("Following", "Dev Malhotra").performClick()
        compose.waitForText("Your list · 1")
        search.performTextReplacement("mira")
        waitFor("Follow", "Mira Joshi")
        compose.beside("Follow", "Mira Joshi").performClick()
        compose.waitForText("Your list · 2")
        compose.waitUntil(15_000) { core.read { s -> s.profiles.closeFriends.keys.toSet() } == setOf(me to dev, me to mira) }

        compose.beside("Remove", "Dev Malhotra").performClick()
        compose.waitForText("Your list · 1")
        compose.waitUntil(15_000) { core.read { s -> s.profiles.closeFriends.keys.toSet() } == setOf(me to mira) }
    }

    @Test // PRO-13
    fun suggestionsFollowAndRemoveThenLeaveTheList() {
        val me = idOf("asha_verma")
        val (one, two, three) = core.read { s -> listOf(1, 2, 3).map { reader(s, it, idOf("dev_malhotra")).id } }
        // Reader 03's profile is private: a follow is a request.
        core.read { s -> s.users.getValue(three).private = true }
        shell()
        compose.onNodeWithContentDescription("People to follow").performClick()
        compose.waitForText("Reader 01")
        // No fetch of the list is still under way, whose answer would bring a removed one back.
        val social = ViewModelProvider(compose.activity)[SocialViewModel::class.java]
        val fetching = SocialViewModel::class.java.getDeclaredField("suggestionsLoading").apply { isAccessible = true }
        compose.waitUntil(15_000) { compose.waitForIdle(); fetching.get(social) == false }
        assertTrue(shows("Reader 02"))
        compose.onNode(hasText("Follow") and hasParent(hasText("Reader 01"))).performClick()
        compose.waitUntil(15_000) { core.read { it.profiles.follows(me, one) } }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Following") and hasParent(hasText("Reader 01"))).fetchSemanticsNodes().isNotEmpty() }
        compose.listHolding("Reader 01").performScrollToNode(hasText("Reader 03"))
        compose.onNode(hasText("Follow") and hasParent(hasText("Reader 03"))).performClick()
        compose.waitUntil(15_000) { core.read { it.profiles.requested(me, three) } }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Requested") and hasParent(hasText("Reader 03"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Remove") and hasParent(hasText("Reader 02"))).performClick()
        compose.waitUntil(15_000) { !shows("Reader 02") }
        // The card goes at once; the dismissal reaches the stand-in after.
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { (me to two) in it.profiles.dismissed } }

        // Opened again: the one followed and the one removed are no longer suggested.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(15_000) { !shows("Suggested for you") }
        compose.onNodeWithContentDescription("People to follow").performClick()
        compose.waitForText("Suggested for you")
        compose.waitUntil(15_000) { !shows("Reader 01") }
        assertFalse(shows("Reader 02"))
        assertFalse(shows("Reader 03"))
    }

    @Test // PRO-9
    fun archiveListsMyStoriesAndRemovesOne() {
        val me = idOf("asha_verma")
        val (old, older) = core.read { s ->
            listOf("Lantern walk by the lake" to 3, "First snow on the quad" to 9).map { (caption, days) ->
                SocialPost(StandInState.newId(), me, "story", caption, "public", s.now() - days * StandInState.DAY, null, null, false)
                    .also { s.social.posts[it.id] = it }.id
            }
        }
        myProfile()
        compose.onNode(hasText("Archive") and isSelectable()).performScrollTo().performClick()
        compose.waitForText("Lantern walk by the lake")
        assertTrue(shows("First snow on the quad"))
        compose.beside("Remove", "First snow on the quad").performClick()
        compose.waitUntil(15_000) { !shows("First snow on the quad") }
        assertTrue(shows("Lantern walk by the lake"))
        core.read { s ->
            assertFalse(older in s.social.posts)
            assertTrue(old in s.social.posts)
        }
    }

    @Test // PRO-10
    fun messageOnAProfileOpensTheChatWithThatPerson() {
        shell()
        compose.waitForText("Office hours", substring = true)
        // His post's author row (the stories row over Feed names him too).
        compose.onAllNodes(SemanticsMatcher("opens his profile") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open Dev Malhotra's profile" })[0].performClick()
        compose.waitForText("@dev_malhotra")
        compose.onNode(hasText("Message") and hasClickAction()).performClick()
        // Their thread, in the inbox, instead of the profile.
        compose.waitForText("Yes, thanks! I'll bring questions on trees.")
        compose.waitUntil(15_000) { !shows("@dev_malhotra") }
        core.read { s ->
            assertTrue(s.requests.any { it.method == "POST" && it.path == "/api/resolve" && it.status == 200 })
            assertTrue(s.requests.any { it.path == "/api/messages" && it.status == 200 })
        }
    }

    @Test // PRO-12
    fun sharedPostProfileAndVideoLinksShowAsCardsThatOpenThem() {
        // Dev's three posts sharing links are there from the start (beforeStart).
        val mira = idOf("mira_joshi")
        val sunrise = core.read { s -> s.social.posts.values.first { it.caption.startsWith("Sunrise from the library roof") }.id }
        val lecture = core.read { s -> s.watch.videos.values.first { it.title == "Linked lists in ten minutes" }.id }
        fun opens(label: String) = SemanticsMatcher("opens $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }
        shell()
        // Following lists Dev's posts newest first.
        compose.onNodeWithText("Following").performClick()
        compose.waitForText("Our new TA for trees", substring = true)
        // Mira's card comes once her profile has been fetched.
        val feed = compose.listHolding("Our new TA for trees", substring = true)
        compose.waitUntil(15_000) { runCatching { feed.performScrollToNode(opens("Open profile") and hasText("@mira_joshi")) }.isSuccess }
        // (The stories row over Feed pushes the other post down: the list brings it into view.)
        compose.listHolding("@mira_joshi").performScrollToNode(hasText("Worth a look", substring = true))
        compose.waitUntil(15_000) { compose.onAllNodes(opens("Open post")).fetchSemanticsNodes().isNotEmpty() }
        // (A tap in the middle of the card would land on the shared post's own buttons.)
        compose.onNode(opens("Open post")).performSemanticsAction(SemanticsActions.OnClick)
        // The shared post opens in the post viewer.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Posts") and hasAnySibling(hasContentDescription("Back"))).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(shows("Sunrise from the library roof", substring = true))
        compose.onNode(hasContentDescription("Back") and hasAnySibling(hasText("Posts"))).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Posts") and hasAnySibling(hasContentDescription("Back"))).fetchSemanticsNodes().isEmpty() }
        compose.onNode(opens("Open profile") and hasText("@mira_joshi")).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("This account is private. Follow it to see its posts.")
        // Back on Feed, the shared video's card (its title and channel) opens it in Watch's player.
        compose.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        compose.waitUntil(15_000) { !shows("This account is private. Follow it to see its posts.") }
        compose.waitForText("Worth a look", substring = true)
        val list = compose.listHolding("Worth a look", substring = true)
        val card = hasText("Linked lists in ten minutes") and hasText("Dev Malhotra Lectures") and hasClickAction()
        // The card comes once the video has been fetched; the list brings it into view.
        compose.waitUntil(15_000) { runCatching { list.performScrollToNode(card) }.isSuccess }
        compose.onNode(card).performClick()
        compose.waitForText("Like ·", substring = true)
        core.read { s ->
            assertTrue(s.requests.any { it.path == "/api/v2/social/posts/$sunrise" && it.status == 200 })
            assertTrue(s.requests.any { it.path == "/api/v2/profiles/$mira" && it.status == 200 })
            assertTrue(s.requests.any { it.path == "/api/videos/$lecture" && it.status == 200 })
        }
    }
}

/** The lazy list that holds [text] now, kept by its node id so it is found again after [text] scrolls away. */
internal fun AndroidComposeTestRule<*, *>.listHolding(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    val id = onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(text, substring))).fetchSemanticsNode().id
    return onNode(SemanticsMatcher("node $id") { it.id == id })
}

/**
 * The [label] button on the row of [name] (the last [name] shown: pages drawn over the shell come
 * last). Rows without semantics of their own leave their parts side by side in the list, so of
 * the buttons beside [name] this is the nearest one.
 */
internal fun AndroidComposeTestRule<*, *>.beside(label: String, name: String): SemanticsNodeInteraction {
    val named = onAllNodes(hasText(name)).fetchSemanticsNodes().last()
    val y = named.boundsInRoot.center.y
    val button = named.parent!!.children
        .filter { label in it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text } && it.config.contains(SemanticsActions.OnClick) }
        .minBy { abs(it.boundsInRoot.center.y - y) }
    return onNode(SemanticsMatcher("node ${button.id}") { it.id == button.id })
}
