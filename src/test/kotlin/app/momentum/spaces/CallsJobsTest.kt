package app.momentum.spaces

import android.Manifest
import android.app.Application
import android.media.AudioManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import app.momentum.stubs.CallRecord
import app.momentum.stubs.CallRoom
import app.momentum.stubs.ChatGroup
import app.momentum.stubs.StandInState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The calls jobs from MainActivity: history and calling back, calls from a chat, a call coming in.
 * WebRTC's media engine can't load under Robolectric: each call runs up to PeerConnectionFactory
 * (see [ShadowPeerConnectionFactory]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPeerConnectionFactory::class], instrumentedPackages = ["org.webrtc"])
class CallsJobsTest {
    private lateinit var treeClub: ChatGroup

    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        shadowOf(ShellStart.app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowPeerConnectionFactory.reached = 0
        // Asha's group with Dev and Mira.
        it.read { s ->
            val (asha, dev, mira) = listOf(TestCore.ASHA, DEV, TestCore.MIRA).map { m -> s.userByMomentumId(m)!!.number }
            treeClub = ChatGroup(StandInState.newId(), "Tree club", asha, mutableListOf(asha, dev, mira), s.now()).also { g -> s.inbox.groups[g.id] = g }
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun described(text: String) = compose.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun route(momentumId: String) = core.read { it.userByMomentumId(momentumId)!!.number }

    private fun openInbox() {
        compose.waitUntil(15_000) { described("Mode switcher") }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Inbox").performClick()
        compose.waitForText("Great, see you then.")
    }

    /** Dev rings Asha: his offer waits in the relay for her phone's poll. */
    private fun devRings(video: Boolean): String = core.read { s ->
        StandInState.newId().also { id ->
            s.calls.signal(s, id, route(DEV), route(TestCore.ASHA), "offer", video, JSONObject().put("type", "offer").put("sdp", "v=0"))
        }
    }

    /** The call engine's request for ICE servers waits (the rest of the stand-in answers) while [block] looks at the call screen. */
    private fun <T> whileIceWaits(block: () -> T): T = core.holding("/api/ice") { block() }

    /** With its ICE servers, the engine meets WebRTC's factory, which can't load here: the call fails and hangs up on [peer]. */
    private fun reachesWebRtc(peer: String) {
        compose.waitUntil(15_000) { compose.waitForIdle(); ShadowPeerConnectionFactory.reached > 0 }
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.calls.signals.any { it.kind == "hangup" && it.to == peer } } }
        compose.waitUntil(15_000) { !described("End") }
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/ice" } })
    }

    private fun openDevsChat() {
        openInbox()
        compose.onNodeWithText("Dev Malhotra").performClick()
        compose.waitForText("Great, see you then.")
    }

    @Test // INB-17
    fun callHistoryListsEachCallAndCallsBack() {
        val asha = route(TestCore.ASHA)
        core.read { s ->
            s.calls.calls["c1"] = CallRecord(StandInState.newId(), route(DEV), asha, false, s.now() - 2 * 3_600_000L)
            s.calls.calls["c2"] = CallRecord(StandInState.newId(), asha, route(TestCore.MIRA), true, s.now() - 3_600_000L).apply {
                answeredAt = at + 5_000; endedAt = answeredAt + 125_000; endedBy = asha
            }
        }
        openInbox()
        compose.onNodeWithContentDescription("Calls").performClick()
        compose.waitForText("Dev Malhotra")
        assertTrue(shows("↙ Missed", substring = true))
        assertTrue(shows("Mira Joshi") && shows("↗ Completed · 2:05", substring = true))
        // Newest first: Mira's video call, then Dev's voice call.
        assertTrue(shows("Video"))
        whileIceWaits {
            compose.onAllNodesWithText("Call")[0].performClick()
            compose.waitForText("Calling…")
            assertTrue(shows("Dev Malhotra") && described("End"))
        }
        reachesWebRtc(route(DEV))
    }

    @Test // INB-13
    fun aVoiceCallFromAChatRingsAndHangsUp() {
        openDevsChat()
        whileIceWaits {
            compose.onNodeWithContentDescription("Voice call").performClick()
            compose.waitForText("Calling…")
            assertTrue(shows("Calls go through Momentum. Keep Spaces open to receive them.") && described("Mute"))
        }
        reachesWebRtc(route(DEV))
        assertTrue(shows("Great, see you then."))
    }

    // A video call's five buttons need a phone wider than the host's 320dp, where End is left no width at all.
    @Test // INB-16
    @Config(qualifiers = "w411dp")
    fun inAVideoCallMuteSpeakerAndCameraToggle() {
        openDevsChat()
        val audio = ShellStart.app.getSystemService(AudioManager::class.java)!!
        whileIceWaits {
            compose.onNodeWithContentDescription("Video call").performClick()
            compose.waitForText("Calling…")
            // A video call starts on the speaker, with the camera on.
            listOf("Mute", "Speaker on", "Camera off", "Flip").forEach { assertTrue(it, described(it)) }
            compose.onNodeWithContentDescription("Mute").performClick()
            compose.waitUntil(15_000) { described("Unmute") }
            compose.onNodeWithContentDescription("Speaker on").performClick()
            compose.waitUntil(15_000) { described("Speaker") }
            @Suppress("DEPRECATION") assertFalse(audio.isSpeakerphoneOn)
            compose.onNodeWithContentDescription("Speaker").performClick()
            @Suppress("DEPRECATION") compose.waitUntil(15_000) { described("Speaker on") && audio.isSpeakerphoneOn }
            compose.onNodeWithContentDescription("Camera off").performClick()
            compose.waitUntil(15_000) { described("Camera on") }
            compose.onNodeWithContentDescription("Flip").performClick()
            compose.onNodeWithContentDescription("End").performClick()
            compose.waitUntil(15_000) { !described("Unmute") }
        }
        // Ended before the ICE servers came: it hangs up without reaching WebRTC.
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.calls.signals.any { it.kind == "hangup" && it.to == route(DEV) } } }
        assertEquals(0, ShadowPeerConnectionFactory.reached)
    }

    @Test // INB-15
    fun aGroupCallOpensARoomAndLeavesIt() {
        val group = treeClub
        openInbox()
        compose.onNodeWithText("Tree club").performClick()
        compose.waitUntil(15_000) { described("Voice call") }
        compose.onNodeWithContentDescription("Voice call").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.calls.rooms.isNotEmpty() } }
        val room = core.read { s -> s.calls.rooms.values.single() }
        assertEquals(group.id, room.groupId)
        compose.waitUntil(15_000) { compose.waitForIdle(); ShadowPeerConnectionFactory.reached > 0 }
        // WebRTC can't start here, so the caller leaves the room again and it ends.
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { room.state } == "ended" }
        assertEquals(mapOf(route(TestCore.ASHA) to "left", route(DEV) to "invited", route(TestCore.MIRA) to "invited"), core.read { room.members.toMap() })

        // Dev rings the group: Asha's phone finds the room and shows the call; she declines.
        val ring = core.read { s ->
            CallRoom(StandInState.newId(), group.id, group.name, false, linkedMapOf(route(DEV) to "joined", route(TestCore.ASHA) to "invited", route(TestCore.MIRA) to "invited"))
                .also { s.calls.rooms[it.id] = it }
        }
        compose.waitForText("Incoming group voice call")
        assertTrue(shows("Group calls hold up to 4 people."))
        compose.onNodeWithContentDescription("Decline").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { ring.members[route(TestCore.ASHA)] } == "left" }
        compose.waitUntil(15_000) { !shows("Incoming group voice call") }
    }

    @Test // INB-14
    fun anIncomingCallRingsAndIsDeclined() {
        openInbox()
        val callId = devRings(video = false)
        compose.waitForText("Incoming voice call")
        compose.waitForText("Dev Malhotra")
        compose.onNodeWithContentDescription("Decline").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.calls.signals.any { it.callId == callId && it.kind == "hangup" && it.to == route(DEV) } } }
        compose.waitUntil(15_000) { !shows("Incoming voice call") }
        // Declining also reloads the history, perhaps as it stood before the hangup: that answer must land before the page's own.
        val calls = ViewModelProvider(compose.activity)[CallsViewModel::class.java]
        compose.waitUntil(15_000) { compose.waitForIdle(); calls.history.isNotEmpty() }
        compose.onNodeWithContentDescription("Calls").performClick()
        compose.waitForText("↙ Declined", substring = true)
        assertEquals(route(TestCore.ASHA), core.read { s -> s.calls.calls.getValue(callId).endedBy })
    }

    @Test // INB-14
    fun anIncomingVideoCallIsAccepted() {
        openInbox()
        devRings(video = true)
        compose.waitForText("Incoming video call")
        whileIceWaits {
            compose.onNodeWithContentDescription("Accept").performClick()
            compose.waitForText("Connecting…")
            assertTrue(shows("Dev Malhotra") && described("End"))
        }
        reachesWebRtc(route(DEV))
    }

    private companion object {
        const val DEV = "VNW-3051-DM-2002"
    }
}
