/*
 * Runs further inbox flows in MainActivity against a shared TestCore state signed in as ASHA. The
 * constructor seeds that state with a user who has no chat yet, a group the signed-in user
 * administers, and a university group. Tests either act through the UI and check the result in the
 * state, or write to the state directly as the peer's phone would and wait for the UI to show it.
 * Messages are addressed by user numbers or group ids, which route() and sent() resolve and count.
 * System pickers are answered through Robolectric's shadow activity, using FileProvider URIs from
 * shareable().
 */
package app.momentum.spaces

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.momentum.account.E2E
import app.momentum.stubs.ChatFileRow
import app.momentum.stubs.ChatGroup
import app.momentum.stubs.InboxData
import app.momentum.stubs.Message
import app.momentum.stubs.StandInState
import app.momentum.stubs.UniChat
import app.momentum.stubs.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** More inbox jobs from MainActivity: live refresh, reply/react/retry, starting chats, groups and university groups, files, end-to-end chats, sharing into chats. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTestImageDecoder::class])
class InboxMoreJobsTest {
    /**
     * Set inside core's initializer, which runs at construction before any test. The same objects
     * sit in s.inbox.groups, so tests see the app's changes by reading them.
     */
    private lateinit var treeClub: ChatGroup
    private lateinit var uniGroup: ChatGroup

    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        // All seeding happens in one read block on the fresh state, before the activity starts.
        it.read { s ->
            // Riya has no chat with Asha yet.
            val id = StandInState.newId()
            // A user with the RIYA id and a username but no messages, so the new-message picker
            // can offer someone who has no chat yet.
            s.users[id] = User(id, RIYA, "x", "Riya Kapoor", "7204-5005", "normal", "adult", false, "active", 0L, username = "riya_kapoor")
            // Messages and group members hold user numbers, not Momentum ids.
            val (asha, dev, mira) = listOf(TestCore.ASHA, DEV, TestCore.MIRA).map { m -> s.userByMomentumId(m)!!.number }
            // Asha runs a group with Dev and Mira, and helps Dev run their class's university group.
            treeClub = ChatGroup(StandInState.newId(), "Tree club", asha, mutableListOf(asha, dev, mira), s.now())
            // DEV is admin, and the group is dated one hour back (3_600_000 ms). The UniChat links
            // it to the first organization in the state.
            uniGroup = ChatGroup(StandInState.newId(), "CS 2nd year", dev, mutableListOf(dev, asha, mira), s.now() - 3_600_000L).apply {
                uni = UniChat("class", s.organizations.keys.first(), "CS 2nd year", mutableListOf(dev, asha))
            }
            listOf(treeClub, uniGroup).forEach { g -> s.inbox.groups[g.id] = g }
            // The older message (two minutes back) is pinned later; the newer one (one minute
            // back) is removed later.
            s.inbox.messages += Message(StandInState.newId(), StandInState.newId(), dev, uniGroup.id, "text", "Assignment 3 is due Friday", s.inbox.stamp(s.now() - 120_000))
            s.inbox.messages += Message(StandInState.newId(), StandInState.newId(), mira, uniGroup.id, "text", "Anyone selling notes?", s.inbox.stamp(s.now() - 60_000))
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Searches the unmerged tree, so texts inside a merged row are found individually; with
     * substring set, a fragment is enough.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Resolves a Momentum id to the user's number; the !! throws if there is no such user.
     */
    private fun route(momentumId: String) = core.read { it.userByMomentumId(momentumId)!!.number }

    private fun openInbox() {
        // The mode switcher appears once the shell is up, and the Inbox button is pressed only
        // after that.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Inbox").performClick()
        // This text is a seeded last message, so seeing it means the chat list has loaded.
        compose.waitForText("Great, see you then.")
    }

    private fun openThread(name: String, last: String? = null) {
        compose.onNodeWithText(name).performClick()
        // A text field means the thread's composer is up. When last is given, the method also
        // waits for that known message.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        last?.let { compose.waitForText(it) }
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Send").performClick()
    }

    /**
     * Counts exact matches from the signed-in user to [to], which may be a user number or a group
     * id. Tests expect exactly 1, so a duplicate send fails them.
     */
    private fun sent(to: String, content: String) = core.read { s ->
        val asha = s.userByMomentumId(TestCore.ASHA)!!.number
        s.inbox.messages.count { it.from == asha && it.to == to && it.content == content }
    }

    @Test // INB-2
    fun anOpenThreadPicksUpNewMessagesAsTheyArrive() {
        openInbox()
        openThread("Dev Malhotra", "Great, see you then.")
        val dev = route(DEV)
        // Messages are written straight into the state as if the peer sent them, so the app must
        // fetch them without any UI action.
        core.read { s ->
            listOf("Running five minutes late", "Saved you a seat").forEach { text ->
                s.inbox.messages += Message(StandInState.newId(), StandInState.newId(), dev, route(TestCore.ASHA), "text", text, s.inbox.stamp(s.now()))
            }
        }
        compose.waitForText("Running five minutes late")
        compose.waitForText("Saved you a seat")
        // Needs at least two GETs of /api/messages: the thread's first load and at least one later
        // refresh.
        assertTrue(core.read { s -> s.requests.count { it.path == "/api/messages" && it.method == "GET" } } >= 2)
    }

    @Test // INB-3
    fun aReplyQuotesItsMessageAndAReactionGoesOut() {
        openInbox()
        openThread("Dev Malhotra", "Great, see you then.")
        // A long press opens the message's actions.
        compose.onNodeWithText("Great, see you then.").performTouchInput { longClick() }
        compose.waitForText("Reply")
        compose.onNodeWithText("Reply").performClick()
        compose.waitForText("Replying to: Great, see you then.")
        send("Bringing the tree notes")
        // The reply goes out as one text: the quoted message in marks, a line break, then the
        // reply.
        compose.waitUntil(15_000) { compose.waitForIdle(); sent(route(DEV), "↪ “Great, see you then.”\nBringing the tree notes") == 1 }
        // The reply banner clears once the message is sent.
        assertFalse(shows("Replying to: Great, see you then."))

        compose.onNodeWithText("Hi Asha, did you get the slides for Thursday?").performTouchInput { longClick() }
        compose.waitForText("👍")
        compose.onNodeWithText("👍").performClick()
        compose.waitForText("👍 Reacted to “Hi Asha, did you get the slides for Thursday?”")
        // A reaction is sent as an ordinary text message that names the message it reacts to.
        compose.waitUntil(15_000) { compose.waitForIdle(); sent(route(DEV), "👍 Reacted to “Hi Asha, did you get the slides for Thursday?”") == 1 }
    }

    @Test // INB-3
    fun aMessageRefusedForNowIsRetriedWithATap() {
        openInbox()
        openThread("Dev Malhotra", "Great, see you then.")
        // Asha has just sent as many messages as a minute allows.
        val asha = route(TestCore.ASHA)
        // Calls the rate check RATE times at the current time to use up the allowance, so the
        // app's next send is refused.
        core.read { s -> repeat(InboxData.RATE) { s.inbox.allowed(asha, s.now()) } }
        send("Did you see the new timetable?")
        compose.waitForText("Not sent. Tap to try again.")
        assertEquals(0, sent(route(DEV), "Did you see the new timetable?"))
        // Clearing the recorded sends lifts the limit; tapping the failed message then sends it
        // again.
        core.read { s -> s.inbox.sends.clear() }
        compose.onNodeWithText("Did you see the new timetable?").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); sent(route(DEV), "Did you see the new timetable?") == 1 }
        // Both the failed marker and the pending marker must be gone.
        compose.waitUntil(15_000) { !shows("Not sent. Tap to try again.") && !shows("Sending…") }
    }

    @Test // INB-8
    fun aChatStartsFromThePickerOrAMomentumIdButNotWithYourself() {
        openInbox()
        compose.onNodeWithContentDescription("New message").performClick()
        compose.waitForText("Riya Kapoor")
        // Typing the signed-in user's own id offers "Message <id>", which the next tap shows is
        // refused.
        compose.onNode(hasSetTextAction()).performTextInput(TestCore.ASHA)
        compose.onNodeWithText("Message ${TestCore.ASHA}").performClick()
        compose.waitForText("That's your own Momentum ID. Enter someone else's.")

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.waitForText("Riya Kapoor")
        compose.onNodeWithText("Riya Kapoor").performClick()
        // The chat with RIYA is open once the id shows and a Send button is present.
        compose.waitUntil(15_000) { shows(RIYA) && compose.onAllNodes(hasText("Send")).fetchSemanticsNodes().isNotEmpty() }
        send("Hi Riya, it's Asha from the CS class")
        compose.waitUntil(15_000) { compose.waitForIdle(); sent(route(RIYA), "Hi Riya, it's Asha from the CS class") == 1 }

        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Hi Riya, it's Asha from the CS class")
        compose.onNodeWithContentDescription("New message").performClick()
        compose.waitForText("Search by name, or an ID (VNW-…)")
        // The id is typed in lower case and still finds DEV's existing chat.
        compose.onNode(hasSetTextAction()).performTextInput(DEV.lowercase())
        compose.onNodeWithText("Message $DEV").performClick()
        // Dev's existing chat opens, with its messages.
        compose.waitForText("Hi Asha, did you get the slides for Thursday?")
        assertTrue(shows(DEV))
    }

    @Test // INB-9
    fun aNamedGroupIsCreatedWithThePeoplePicked() {
        openInbox()
        compose.onNodeWithContentDescription("New group").performClick()
        compose.waitForText("Choose people")
        // Field 0 is the group name and field 1 the people search. "S" goes into the name first
        // and is completed to "Study circle" later.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("S")
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Add Dev Malhotra")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Add Dev Malhotra").performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("riya")
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Add Riya Kapoor")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Add Riya Kapoor").performClick()
        // One letter is too short a name.
        compose.waitForText("Name your group")
        // The button stays disabled while the name is one letter long.
        compose.onNode(hasText("Name your group") and hasClickAction()).assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("tudy circle")
        // The button may sit below the fold of the sheet: its click action is run as a screen reader would.
        compose.onNodeWithText("Create group · 3 people").performSemanticsAction(SemanticsActions.OnClick)
        // The new group's thread opens.
        compose.waitUntil(15_000) { shows("Study circle") && compose.onAllNodes(hasText("Send")).fetchSemanticsNodes().isNotEmpty() }
        val group = core.read { s -> s.inbox.groups.values.single { it.name == "Study circle" } }
        assertEquals("Study circle", group.name)
        // Members are stored creator first, then in the order picked, and the creator is the
        // admin.
        assertEquals(listOf(route(TestCore.ASHA), route(DEV), route(RIYA)), group.members.toList())
        assertEquals(route(TestCore.ASHA), group.admin)
        send("Welcome, both of you")
        // Group sends are addressed to the group id, not to a user number.
        compose.waitUntil(15_000) { compose.waitForIdle(); sent(group.id, "Welcome, both of you") == 1 }
    }

    @Test // INB-10
    fun theGroupAdminRenamesChangesMembersHandsOverAndLeaves() {
        // The seeded group object, the same one the state holds.
        val group = treeClub
        openInbox()
        openThread("Tree club")
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Group info").performClick()
        compose.waitForText("3 members")
        // The last text field is the name field. Clearing it and typing "T" must disable Save.
        val name = compose.onAllNodes(hasSetTextAction()).onLast()
        name.performTextClearance()
        name.performTextInput("T")
        compose.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        name.performTextInput("rees revision")
        compose.onNodeWithText("Save").performClick()
        // The rename reaches the state as "T" + "rees revision" = "Trees revision".
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { group.name } == "Trees revision" }
        // The app has the rename's answer (the group as it stood, Mira in it) once its buttons are on again; a later
        // change's answer then comes after it.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("Add people").assertIsEnabled() }.isSuccess }

        // Members are listed admin first, then by name: Dev's row, then Mira's.
        compose.onAllNodesWithText("Remove")[1].performClick()
        compose.waitForText("Remove Mira Joshi?")
        // The confirmation dialog's Remove is the last clickable Remove.
        compose.onAllNodes(hasText("Remove") and hasClickAction()).onLast().performClick()
        compose.waitForText("2 members")
        compose.onNodeWithText("Add people").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Add Riya Kapoor")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Add Riya Kapoor").performClick()
        compose.waitForText("3 members")
        // A member added back goes to the end of the stored list.
        assertEquals(listOf(route(TestCore.ASHA), route(DEV), route(RIYA)), core.read { group.members.toList() })

        // By the listing order above, the first "Make admin" button is on DEV's row.
        compose.onAllNodesWithText("Make admin")[0].performClick()
        // After the hand-over the signed-in user is no longer admin, so this note appears.
        compose.waitForText(" · Only the admin can rename or change members.", substring = true)
        assertEquals(route(DEV), core.read { group.admin })

        compose.onNodeWithText("Leave group").performClick()
        compose.onNodeWithText("Leave").performClick()
        // Leaving the group returns to the chat list.
        compose.waitForText("Mira Joshi")
        compose.waitUntil(15_000) { !shows("Trees revision") }
        assertFalse(core.read { route(TestCore.ASHA) in group.members })
    }

    @Test // INB-5
    fun aFileGoesUpInChunksAndIsSentButAnEmptyOneIsRefused() {
        // One file of zero bytes, and one of 300_000 bytes where each byte is its index mod 251,
        // so the content depends on position.
        val empty = File(ShellStart.app.cacheDir, "reports/empty.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
        val notes = File(ShellStart.app.cacheDir, "reports/notes.pdf").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        openInbox()
        openThread("Dev Malhotra", "Great, see you then.")
        pickFile(empty)
        // The empty file is refused with a message in the thread.
        compose.waitForText("This file is empty.")
        pickFile(notes)
        compose.waitForText("📎 notes.pdf")
        val dev = route(DEV)
        // Waits until a file message to DEV is in the state.
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.inbox.messages.any { it.type == "file" && it.to == dev } } }
        compose.waitUntil(15_000) { !shows("Sending…") }
        // single() also proves the empty file never created an upload row.
        val upload = core.read { s -> s.inbox.files.values.single() }
        // Two chunks of the size the stand-in asked for, the file's bytes in order.
        assertEquals(listOf(InboxData.CHUNK, 300_000 - InboxData.CHUNK), upload.chunks.values.map { it.size })
        // The chunks, joined in the map's order, must equal the file, so a misordered upload fails
        // here.
        assertTrue(notes.readBytes().contentEquals(upload.chunks.values.reduce { a, b -> a + b }))
        // A file message's content is the upload's id.
        assertEquals(upload.id, core.read { s -> s.inbox.messages.last { it.type == "file" }.content })

        // A CSV from Dev opens in the file preview, fetched from Core, with its cells.
        val asha = route(TestCore.ASHA)
        val marks = "name,mark\nAsha,82\n".toByteArray()
        // A row holding one complete chunk, plus a file message from DEV whose content is that
        // row's id.
        val csv = core.read { s ->
            ChatFileRow(StandInState.newId(), dev, "marks.csv", marks.size.toLong(), null).apply { chunks[0] = marks; complete = true }.also { f ->
                s.inbox.files[f.id] = f
                s.inbox.messages += Message(StandInState.newId(), StandInState.newId(), dev, asha, "file", f.id, s.inbox.stamp(s.now()))
            }
        }
        compose.waitForText("📎 marks.csv")
        compose.onNodeWithText("📎 marks.csv").performClick()
        // "82" is a cell of the CSV, so the preview parsed it.
        compose.waitForText("82")
        assertTrue(shows("mark") && shows("marks.csv"))
        // The preview must have been fetched from /api/v2/media/<id> as the signed-in user, with
        // status 200.
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/v2/media/${csv.id}" && it.userId == ShellStart.ashaId && it.status == 200 } })
    }

    /** [file]'s content URI from the app's file provider, whose roots are read afresh (each test has its own cache folder). */
    private fun shareable(file: File): android.net.Uri {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // getUriForFile then rebuilds the provider's paths for this test's cache folder. The
        // reflection above throws NoSuchFieldException if FileProvider has no sCache field.
        return FileProvider.getUriForFile(ShellStart.app, "app.momentum.spaces.photos", file)
    }

    /** Picks [file] from the thread's menu: the system picker is another app, so its answer is handed back here. */
    private fun pickFile(file: File) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Send a file").performClick()
        // Lets the picker launch be recorded before nextStartedActivityForResult consumes it; the
        // intent must ask for ACTION_GET_CONTENT.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        val uri = shareable(file)
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test // INB-6
    fun endToEndEncryptionExchangesKeysSealsMessagesAndShowsTheSafetyNumber() {
        openInbox()
        openThread("Dev Malhotra", "Great, see you then.")
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Turn on end-to-end encryption").performClick()
        compose.waitForText("Waiting for Dev Malhotra to turn on end-to-end encryption.")
        // Turning encryption on posts a key message, which shows at once while waiting for the
        // peer.
        compose.waitForText("🔐 You turned on end-to-end encryption.")
        val (asha, dev) = route(TestCore.ASHA) to route(DEV)
        // The phone shows its key message before it is delivered.
        fun sentKey() = core.read { s -> s.inbox.messages.firstOrNull { it.from == asha && E2E.isKeyMessage(it.content) }?.let { E2E.keyIn(it.content)!! } }
        // Polls until the key message is in the state; keyIn pulls out the public key bytes it
        // carries.
        compose.waitUntil(15_000) { compose.waitForIdle(); sentKey() != null }
        val ashaKey = sentKey()!!

        // Dev's phone turns it on too: its key arrives in the thread.
        val devPair = E2E.newKeyPair()
        val devKey = devPair.public.encoded
        // The peer's key message arrives as plain text, which switches the thread to encrypted.
        core.read { s -> s.inbox.messages += Message(StandInState.newId(), StandInState.newId(), dev, asha, "text", E2E.keyMessage(devKey), s.inbox.stamp(s.now())) }
        compose.waitForText("End-to-end encrypted")
        compose.waitForText("🔐 Dev Malhotra turned on end-to-end encryption.")

        // Too long to seal: refused, and kept in the box.
        compose.onNode(hasSetTextAction()).performTextInput("a".repeat(1500))
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("This message is too long to encrypt. Split it into two.")
        // The over-long text is kept in the field, so it is cleared before the next send.
        compose.onNode(hasSetTextAction()).performTextClearance()

        send("Meet at the north gate")
        compose.waitForText("Meet at the north gate")
        // Derived the way the peer would: DEV's private key with both public keys. open() with
        // this key must return the text the app sealed.
        val chat = E2E.chatKey(devPair.private, devKey, ashaKey)
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.inbox.messages.any { it.from == asha && E2E.isEncrypted(it.content) } } }
        val content = core.read { s -> s.inbox.messages.last { it.from == asha && E2E.isEncrypted(it.content) }.content }
        // The stored content must not contain the plaintext.
        assertFalse(content.contains("north gate"))
        assertEquals("Meet at the north gate", E2E.open(chat, content))
        // A reply sealed with the same key must show decrypted in the thread.
        core.read { s -> s.inbox.messages += Message(StandInState.newId(), StandInState.newId(), dev, asha, "text", E2E.seal(chat, "On my way"), s.inbox.stamp(s.now())) }
        compose.waitForText("On my way")

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Safety number").performClick()
        // The shown safety number must equal the one computed from both public keys.
        compose.waitForText(E2E.securityCode(ashaKey, devKey))
        compose.onNodeWithText("Mark as verified").performClick()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Safety number").performClick()
        // After marking verified, the sheet offers Clear verified instead.
        compose.waitForText("Clear verified")
    }

    @Test // INB-11
    fun aUniversityGroupsAdminMakesItAnnounceOnlyPinsAndRemovesAMessage() {
        val group = uniGroup
        openInbox()
        compose.onNodeWithText("University groups").performClick()
        compose.waitForText("CS 2nd year")
        compose.onNodeWithText("CS 2nd year").performClick()
        compose.waitForText("Assignment 3 is due Friday")
        // The organization's name shows in the group's header.
        compose.waitForText("Northwind University")

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Only admins can post").performClick()
        // Waits until the state's group has announce-only mode set.
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { group.uni!!.announcement } }
        // The app has the answer too: it replaces the group's detail (pins included), so it must land before the pin's.
        val inbox = ViewModelProvider(compose.activity)[InboxViewModel::class.java]
        compose.waitUntil(15_000) { compose.waitForIdle(); !inbox.uniBusy && inbox.uni?.info?.announcement == true }

        compose.onNodeWithText("Assignment 3 is due Friday").performTouchInput { longClick() }
        compose.onNodeWithText("Pin").performClick()
        compose.waitForText("Unpin")
        // Pins are keyed by message id; mapping them back to content shows that only the older
        // message is pinned.
        assertEquals(listOf("Assignment 3 is due Friday"), core.read { s -> group.uni!!.pins.keys.map { id -> s.inbox.messages.first { it.id == id }.content } })

        compose.onNodeWithText("Anyone selling notes?").performTouchInput { longClick() }
        compose.onNodeWithText("Remove message").performClick()
        val reason = compose.onAllNodes(hasSetTextAction()).onLast()
        reason.performTextInput("no")
        compose.onNode(hasText("Remove") and hasClickAction()).performClick()
        // "no" is two characters, below the 3–300 limit, so the removal is refused.
        compose.waitForText("Give a reason of 3–300 characters.")
        reason.performTextClearance()
        reason.performTextInput("Selling notes isn't allowed here")
        compose.onNode(hasText("Remove") and hasClickAction()).performClick()
        compose.waitUntil(15_000) { !shows("Anyone selling notes?") }
        // The removed message is gone from the state entirely, not just hidden.
        assertFalse(core.read { s -> s.inbox.messages.any { it.content == "Anyone selling notes?" } })

        // The group's detail lists its members with their roles; a member's row opens a chat with them.
        compose.onNodeWithText("Northwind University").performClick()
        compose.waitForText("Asha Verma (you)")
        // The detail shows roles for the members.
        assertTrue(shows("Teacher, Admin"))
        // Clicks the last node bearing DEV's name, which opens a direct chat with DEV.
        compose.onAllNodesWithText("Dev Malhotra").onLast().performClick()
        compose.waitForText("Great, see you then.")
    }

    @Test // INB-12
    fun aShortIsSharedIntoTwoChatsFromTheDot() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Mode switcher").performClick()
        compose.waitForText("Your Spaces")
        // Opens the Watch space, whose Channels control marks it loaded.
        compose.onNodeWithText("Watch").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Channels")).fetchSemanticsNodes().isNotEmpty() }
        // Once the shorts shelf has loaded (and stays: a later answer can lay it out again before the tap).
        compose.waitUntil(15_000) {
            // Retries until both the scroll and the click succeed; runCatching turns each failure
            // into another poll.
            runCatching {
                compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasContentDescription("Big-O, visually,", substring = true))
                compose.onNode(hasContentDescription("Big-O, visually,", substring = true)).performClick()
            }.isSuccess
        }
        // The short's actions fan out above the dot; Share hands it to the inbox's Send to sheet.
        val capsule = hasContentDescription("Like") and hasStateDescription("Collapsed")
        // The collapsed Like capsule is the dot that fans out into the short's actions.
        compose.waitUntil(15_000) { compose.onAllNodes(capsule).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(capsule).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Share")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Share").performClick()
        compose.waitForText("Send to")
        // The last text field is the sheet's search.
        val search = compose.onAllNodes(hasSetTextAction()).onLast()
        search.performTextInput("dev")
        compose.waitForText("Dev Malhotra")
        compose.onNodeWithText("Dev Malhotra").performClick()
        // The search is cleared and rerun; the first pick stays chosen.
        search.performTextClearance()
        search.performTextInput("mira")
        compose.waitForText("Mira Joshi")
        compose.onNodeWithText("Mira Joshi").performClick()
        // Each peer must receive exactly one message whose content is the short's title.
        compose.waitUntil(15_000) { compose.waitForIdle(); sent(route(DEV), "Big-O, visually") == 1 && sent(route(TestCore.MIRA), "Big-O, visually") == 1 }
        compose.waitForText("Sent ✓")
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(15_000) { !shows("Send to") }
    }

    @Test // INB-4
    fun aPickedPhotoGoesOutAsAJpeg() {
        val board = File(ShellStart.app.cacheDir, "shared-photos/board.png").apply {
            parentFile!!.mkdirs()
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            // Each pixel packs red x*4 (0–252), green y*5 (0–235) and blue 0x40, so the image is
            // not flat; for example, (10, 4) gives 0x281440.
            for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8) or 0x40)
            ImageIO.write(image, "png", this)
        }
        openInbox()
        openThread("Dev Malhotra", "Great, see you then.")
        compose.onNodeWithContentDescription("Send a photo").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val asked = activity.nextStartedActivityForResult
        // Photos use the system photo picker action, not ACTION_GET_CONTENT.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, asked.intent.action)
        val uri = shareable(board)
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        val dev = route(DEV)
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.inbox.messages.any { it.type == "image" && it.to == dev } } }
        val content = core.read { s -> s.inbox.messages.last { it.type == "image" }.content }
        // The photo is sent as a JPEG data URI even though a PNG was picked.
        assertTrue(content.startsWith("data:image/jpeg;base64,"))
        // Once sent, the thread shows either the photo label or an image described as Photo.
        compose.waitUntil(15_000) { !shows("Sending…") && (shows("📷 Photo") || compose.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty()) }
    }

    private companion object {
        /**
         * Momentum ids that route() resolves to user numbers.
         */
        const val DEV = "VNW-3051-DM-2002"
        const val RIYA = "VNW-6230-RK-5005"
    }
}
