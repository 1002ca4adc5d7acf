/*
 * Drives the Sign-ins page under Robolectric and checks the per-account seen time that the app
 * keeps in the momentum-security preferences. Each class seeds its server state in the core
 * initializer, which runs before the compose rule starts MainActivity, so the first screen already
 * sees that data. The tests wait on content descriptions and texts, then compare the stored seen
 * time with the events and sessions read through core.read.
 */
package app.momentum.spaces

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.momentum.stubs.DeviceKey
import app.momentum.stubs.Passkey
import app.momentum.stubs.SecurityEvent
import app.momentum.stubs.StandInState
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityJobsTest {
    /**
     * Read once per test instance so the seeded times and the seen baseline share one clock; an
     * hour is 3_600_000 ms, and StandInState.DAY is the day length.
     */
    private val now = System.currentTimeMillis()
    /**
     * The seen time of an hour ago falls between the two-day-old device event and the session
     * opened now. That is why exactly one event counts as new.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { core ->
        ShellStart.prepare()
        val asha = ShellStart.ashaId
        // This phone last looked at Asha's sign-ins an hour ago.
        ShellStart.prefs("momentum-security").edit().putLong("seen:$asha", now - 3_600_000).commit()
        core.read { s ->
            // Two days ago her other phone turned on fingerprint sign-in; a website passkey is older.
            val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public
            val device = DeviceKey(StandInState.newId(), asha, "Pixel 8 Pro", key, now - 2 * StandInState.DAY, now - StandInState.DAY)
            s.devices[device.id] = device
            s.events += SecurityEvent(StandInState.newId(), asha, "device-added", "Fingerprint sign-in was turned on for Pixel 8 Pro.", now - 2 * StandInState.DAY)
            s.security.passkeys += Passkey(StandInState.newId(), asha, "Chrome on MacBook", "studio.momentum.example", now - 5 * StandInState.DAY, now - 3 * StandInState.DAY)
            // Just now: a sign-in from a tablet she never used before.
            s.openSession(s.users.getValue(asha), deviceLabel = "Galaxy Tab S9")
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looks up nodes by exact content description without asserting, so it can be polled inside
     * waitUntil and negated.
     */
    private fun described(desc: String) = compose.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty()

    @Test // SEC-1
    fun signInsListsDevicesPasskeysAndMarksTheNewDeviceUntilSeen() {
        // The mode switcher appearing shows the signed-in shell is ready; each wait gives up after
        // 15 000 ms.
        compose.waitUntil(15_000) { described("Mode switcher") }
        compose.onNodeWithContentDescription("Inbox").performClick()
        // Only the sign-in since the last look counts as new.
        compose.waitUntil(15_000) { described("Sign-ins, 1 new") }
        compose.onNodeWithContentDescription("Sign-ins, 1 new").performClick()
        compose.waitForText("Pixel 8 Pro")
        // This is the scrollable list that holds the device row. Later scrolls go through it
        // because rows below the fold may not be composed yet.
        val page = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Pixel 8 Pro")))
        page.performScrollToNode(hasText("studio.momentum.example", substring = true))
        compose.onNodeWithText("Chrome on MacBook").assertExists()
        page.performScrollToNode(hasText("New sign-in on Galaxy Tab S9."))
        // The tablet's sign-in is marked; the older fingerprint event isn't.
        page.performScrollToNode(hasText("Fingerprint sign-in was turned on for Pixel 8 Pro."))
        // The substring match counts every row carrying the mark, and exactly one must exist.
        assertEquals(1, compose.onAllNodes(hasText("New device ·", substring = true)).fetchSemanticsNodes().size)

        // Seen now: the badge goes and the mark moves up to the tablet's sign-in.
        compose.waitUntil(15_000) { !described("Sign-ins, 1 new") }
        // Opening the page moves the baseline to the newest time among all events, which is the
        // session opened during setup.
        val newest = core.read { s -> s.events.maxOf { it.at } }
        assertEquals(newest, ShellStart.prefs("momentum-security").getLong("seen:${ShellStart.ashaId}", 0))
        assertFalse(described("Sign-ins, 1 new"))
    }

    @Test // SEC-1
    fun aRefreshStillLoadingForTheLastAccountLeavesTheNextOneAlone() {
        // Internal id of the second account, used to build its seen key.
        val dev = core.read { s -> s.userByMomentumId(TestCore.DEV)!!.id }
        compose.waitUntil(15_000) { described("Mode switcher") }
        compose.onNodeWithContentDescription("Inbox").performClick()
        compose.waitUntil(15_000) { described("Sign-ins, 1 new") }
        // Responses on the security path are held for the whole block. The first account's request
        // is therefore still open while it signs out and the second account signs in.
        core.holding("/api/v2/account/security") {
            // Asha's sign-ins are still loading when she signs out and Dev signs in.
            compose.onNodeWithContentDescription("Sign-ins, 1 new").performClick()
            compose.onNodeWithContentDescription("You").performClick()
            compose.onNodeWithText("Sign out").performClick()
            // Two nodes read Sign out; this one is the button inside the confirm dialog.
            compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("Ready to sign in")
            compose.onNode(hasSetTextAction() and hasText("Momentum ID")).performTextReplacement(TestCore.DEV)
            compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("quiet granite teacher 3051")
            compose.onNode(hasClickAction() and hasText("Sign in")).performScrollTo().performClick()
            compose.waitUntil(15_000) { described("Mode switcher") }
        }
        // Dev's own look sets his baseline, and Asha's late refusal doesn't end his session.
        val prefs = ShellStart.prefs("momentum-security")
        // Calling waitForIdle inside the condition lets queued main-thread work run before the
        // preference is checked.
        compose.waitUntil(15_000) { compose.waitForIdle(); prefs.contains("seen:$dev") }
        // The baseline must equal the second account's newest event time, or 1 when it has none. A
        // missing value, which reads as 0, would fail.
        assertEquals(maxOf(core.read { s -> s.events.filter { it.userId == dev }.maxOfOrNull { it.at } } ?: 0L, 1L), prefs.getLong("seen:$dev", 0))
        // The late reply held for the first account must leave the second account's sessions in
        // place.
        assertTrue(core.read { s -> s.sessionsOf(dev).isNotEmpty() })
        assertTrue(described("Mode switcher"))
    }
}

/** A phone that never opened this account's sign-ins before. */
@RunWith(RobolectricTestRunner::class)
class SecurityFirstLookJobsTest {
    /**
     * No seen time is written here, so the app meets this account's sign-ins with no baseline, and
     * the session opened now is the newest event.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { core ->
        ShellStart.prepare()
        core.read { s -> s.openSession(s.users.getValue(ShellStart.ashaId), deviceLabel = "Galaxy Tab S9") }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test // SEC-1
    fun theFirstLookSetsTheBaselineAndMarksNothing() {
        val prefs = ShellStart.prefs("momentum-security")
        val seen = "seen:${ShellStart.ashaId}"
        // (Reading the nodes lets the main thread run the overview's reply.)
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Inbox")).fetchSemanticsNodes().isNotEmpty() && prefs.contains(seen) }
        // The first look stores the newest event time as the baseline.
        assertEquals(core.read { s -> s.events.maxOf { it.at } }, prefs.getLong(seen, 0))
        compose.onNodeWithContentDescription("Inbox").performClick()
        // No badge: nothing counts as unseen on the first look.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Sign-ins")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Sign-ins").performClick()
        compose.waitForText("No devices yet.")
        // No device was seeded, so the empty-state text anchors the scrollable list.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("No devices yet.")))
            .performScrollToNode(hasText("New sign-in on Galaxy Tab S9."))
        assertTrue(compose.onAllNodes(hasText("New device ·", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
