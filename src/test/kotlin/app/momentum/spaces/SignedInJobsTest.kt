/*
 * Drives MainActivity under Robolectric through the start-of-session flows for a signed-in user:
 * sign-out wiping what the phone holds, the one-time notification permission prompt, the welcome
 * steps, the language choice and the modes offered to a minor. Each test resets TestCore with
 * fresh(signedInAs = ...), seeds preferences or TestCore.standIn's state, and then launches the
 * activity through ActivityScenario. It then waits on Compose text and checks both the screen and
 * the stored state. Tests that launch twice show that a choice survives a relaunch in the same
 * process. An @After hook puts back the process-wide ModeAccess.minor flag and SoftKeyStore.
 */
package app.momentum.spaces

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.momentum.account.SessionVault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The signed-in start jobs, each launched (and where it matters relaunched) from MainActivity
 * against the stand-in: sign-out, the notification ask, the welcome, the language and minors.
 */
@RunWith(RobolectricTestRunner::class)
class SignedInJobsTest {
    /**
     * The empty rule doesn't start an activity itself; it attaches to whatever ActivityScenario
     * launches, so one test can launch MainActivity twice and query both launches through the same
     * rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so every use reads the application context of the
     * current Robolectric run.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The `!!` fails the test at once if fresh() didn't seed a user with that momentum id.
     */
    private fun idOf(momentumId: String) = TestCore.standIn.read { it.userByMomentumId(momentumId)!!.id }

    /** A phone where [momentumId] is signed in, has done the welcome and allows notifications. */
    private fun signedInShell(momentumId: String): String {
        // fresh() has to run first, because idOf reads the state that fresh() has just reset.
        TestCore.fresh(signedInAs = momentumId)
        val id = idOf(momentumId)
        // With the welcome marked as done and the permission granted on the next line, the launch
        // goes straight to the shell and not to the welcome or the notification prompt.
        InterestPrefs.finishWelcome(app, id)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return id
    }

    /**
     * Each launch is wrapped in use {} so the scenario is closed and its activity destroyed before
     * the next launch or test.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    // The minor flag is process-wide; the next class's first screens shouldn't see Mira's.
    @After fun forgetTheMinor() { ModeAccess.minor = false; SoftKeyStore.uninstall() }

    /**
     * A check that returns at once, with no waiting; hasText defaults to an exact, case-sensitive
     * match, so "My Uni" doesn't match a longer label that contains it.
     */
    private fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil keeps polling and throws once 15 000 ms pass without the text.
     */
    private fun ComposeTestRule.waitForText(text: String) = waitUntil(15_000) { shows(text) }

    /** Clicks the button labelled [label] on the same row as [name]. */
    private fun ComposeTestRule.clickBeside(name: String, label: String) {
        // Takes the row bounds from the single node with [name]; fetchSemanticsNode fails if that
        // text isn't on screen exactly once.
        val row = onNodeWithText(name).fetchSemanticsNode().boundsInRoot
        val buttons = onAllNodesWithText(label).fetchSemanticsNodes()
        // A button counts as beside the row if its vertical centre falls within 40 px above or
        // below the row's bounds. For example, with a row spanning 500 to 560, a button centred at
        // 590 counts and one at 610 doesn't. The first such button in tree order is chosen.
        val i = buttons.indexOfFirst { it.boundsInRoot.center.y in row.top - 40f..row.bottom + 40f }
        assertTrue("no $label beside $name", i >= 0)
        onAllNodesWithText(label)[i].performClick()
    }

    @Test // ST-6
    fun signOutFromTheShellWipesThisPhoneAndEndsTheSession() {
        // Each piece seeded below (lock prefs, ID card, push "ready" key, safety notice, tray
        // notification) is something the sign-out is then checked to have cleared.
        val id = signedInShell(TestCore.ASHA)
        // The My Uni lock is on (the shell reads it, and the phone's key store, at once).
        SoftKeyStore.install()
        app.getSharedPreferences("momentum-myuni-lock", Context.MODE_PRIVATE).edit()
            .putBoolean("on:$id", true).putInt("len:$id", 4).commit()
        IdCardStore.write(app, id, "{}", byteArrayOf(1, 2, 3))
        app.getSharedPreferences("momentum.push", Context.MODE_PRIVATE).edit().putString("ready", "binding").commit()
        TestCore.standIn.read { it.safety.send(it, id, "Account check", "We looked at a report about your account.") }
        launch().use {
            // Waiting for the banner proves that SafetyNotices has loaded the notice, so the
            // emptiness check after sign-out means the sign-out cleared it.
            compose.waitForText("1 new safety notice")
            SpacesNotifications.show(app, SpacesNotifications.GENERAL, 7, "Campus", "Library closes early", "safety")
            val tray = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Exactly one notification is in the tray before sign-out, so the empty tray checked
            // later comes from the sign-out.
            assertEquals(1, tray.allNotifications.size)

            compose.onNodeWithContentDescription("Inbox").performClick()
            // The Modes widget holds Asha and her unread counts.
            val widget = app.getSharedPreferences("momentum-modes-widget", Context.MODE_PRIVATE)
            // The widget prefs are filled on their own schedule; the condition calls waitForIdle
            // so the app's coroutines keep running between polls.
            compose.waitUntil(15_000) { compose.waitForIdle(); widget.getString("user", null) == id && widget.contains("chats:$id") }
            compose.onNodeWithContentDescription("You").performClick()
            compose.onNodeWithText("Sign out").performClick()
            // The second "Sign out" is the confirm button; matching it inside a dialog avoids the
            // clash with the "Sign out" row that is still on screen.
            compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
            // The widget forgets Asha and her counts as the sign-out is tapped.
            assertTrue(widget.all.keys.none { it == "user" || it.startsWith("chats:") || it.startsWith("my-uni:") })
            compose.waitForText("Sign in to Spaces")

            // The server-side session ends asynchronously, so this waits until TestCore.standIn
            // lists no session for the user.
            compose.waitUntil(15_000) { TestCore.standIn.read { it.sessionsOf(id).isEmpty() } }
            assertTrue(TestCore.standIn.read { s -> s.requests.any { it.path == "/api/logout" && it.status == 200 } })
            assertNull(SessionVault(app, BuildConfig.CORE_ORIGIN).read())
            assertFalse(MyUniLockStore(app, id).on)
            // The ID card store returns a pair; both halves null means nothing is left for this
            // id.
            assertEquals(null to null, IdCardStore.read(app, id))
            assertTrue(SafetyNotices.items.isEmpty() && SafetyNotices.unread == 0)
            assertTrue(tray.allNotifications.isEmpty())
            assertFalse(app.getSharedPreferences("momentum.push", Context.MODE_PRIVATE).contains("ready"))
        }
    }

    @Test // ST-9
    fun notificationPromptIsAskedOnceNotOnEveryLaunch() {
        TestCore.fresh(signedInAs = TestCore.ASHA)
        InterestPrefs.finishWelcome(app, idOf(TestCore.ASHA))
        launch().use { scenario ->
            compose.waitForText("Turn on notifications?")
            compose.onNodeWithText("Allow").performClick()
            // onActivity runs on the main thread with the live activity; the shadow records the
            // permissions the app last asked for.
            scenario.onActivity {
                assertEquals(
                    listOf(Manifest.permission.POST_NOTIFICATIONS),
                    shadowOf(it).lastRequestedPermission.requestedPermissions.toList(),
                )
            }
        }
        // The second launch runs in the same process and storage, so the prompt has to remember
        // that it was already answered.
        launch().use {
            compose.waitForText("For you")
            // The idle wait gives a prompt that might appear after the feed one more chance before
            // asserting that it stays away.
            compose.waitForIdle()
            assertFalse(compose.shows("Turn on notifications?"))
        }
    }

    @Test // ST-10
    fun welcomeSavesInterestsFollowsAPersonAndIsDoneOnce() {
        TestCore.fresh(signedInAs = TestCore.ASHA)
        val asha = idOf(TestCore.ASHA)
        val mira = idOf(TestCore.MIRA)
        launch().use {
            compose.waitForText("Welcome to Momentum Spaces")
            compose.onNodeWithText("Next").performClick()
            compose.waitForText("What are you into?")
            compose.onNodeWithText("Cricket", substring = true).performClick()
            // The button's label carries the pick count, so finding "Next · 1 picked" also
            // confirms that exactly one interest was taken.
            compose.onNodeWithText("Next · 1 picked").performClick()
            compose.waitForText("Mira Joshi")
            // Mira's profile is private, so following her leaves a request.
            compose.clickBeside("Mira Joshi", "Follow")
            compose.waitForText("Requested")
            assertTrue(TestCore.standIn.read { it.profiles.requested(asha, mira) })
            compose.onNodeWithText("Next").performClick()
            compose.waitForText("Every mode, one thumb")
            compose.onNodeWithText("Next").performClick()
            compose.waitForText("Hear what matters")
            compose.onNodeWithText("Not now").performClick()
            // Waits for the last welcome step to close before reading the interests it saved.
            compose.waitUntil(15_000) { !compose.shows("Hear what matters") }
            // The interest is stored as the lowercase key "cricket", not as the chip's label.
            assertEquals(setOf("cricket"), InterestPrefs.get(app, asha))
        }
        launch().use {
            compose.waitForText("For you")
            assertFalse(compose.shows("Welcome to Momentum Spaces"))
        }
    }

    @Test // ST-17
    fun languageChosenOnTheWelcomeTranslatesTheAppAndStaysAfterARelaunch() {
        TestCore.fresh(signedInAs = TestCore.ASHA)
        launch().use {
            compose.waitForText("Welcome to Momentum Spaces")
            compose.onNodeWithText("Telugu").performClick()
            // The waited-for string is the welcome title after Telugu is chosen, so the switch
            // happens on the welcome screen without a relaunch.
            compose.waitForText("Momentum Spacesకి స్వాగతం")
            assertTrue(compose.shows("తర్వాత"))
        }
        launch().use {
            // On relaunch the Telugu title shows and the English one doesn't, so the language
            // choice is stored and not only applied in memory.
            compose.waitForText("Momentum Spacesకి స్వాగతం")
            assertFalse(compose.shows("Welcome to Momentum Spaces"))
        }
    }

    @Test // ST-20
    fun aMinorIsOfferedOnlyMyUni() {
        signedInShell(TestCore.MIRA)
        launch().use {
            compose.waitForText("My Uni")
            compose.onNodeWithContentDescription("Mode switcher").performClick()
            compose.waitForText("Your Spaces")
            assertTrue(compose.shows("My Uni"))
            // Each mode is checked separately so a failure names the mode that was wrongly
            // offered.
            listOf("Feed", "Flow", "Pulse", "Watch").forEach { assertFalse("$it offered", compose.shows(it)) }
        }
    }

    @Test // ST-20
    fun aLockedMinorLandsOnTheMinorLock() {
        signedInShell(TestCore.MIRA)
        // The lock is set on the seeded user before launch, so the first screen already reflects
        // it.
        TestCore.standIn.read { it.userByMomentumId(TestCore.MIRA)!!.minorLock = true }
        launch().use {
            compose.waitForText("Ask your college to add you to My Uni")
        }
    }
}
