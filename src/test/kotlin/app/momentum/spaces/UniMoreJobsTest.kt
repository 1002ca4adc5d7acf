/*
 * More Robolectric tests of My Uni in MainActivity, run as the ASHA user. They reuse the web
 * shadows from UniJobsTest.kt and add ShadowFingerprintPrompt, which captures BiometricPrompt
 * requests so a test can succeed or cancel them. The field initializer resets TestCore, clears the
 * shadows' lists and installs SoftKeyStore when the test instance is built, before
 * createAndroidComposeRule launches MainActivity, so each test starts with the activity already
 * up. Tests drive the UI, post page messages, fake WebView load failures and move the clock, then
 * check the lock store, files, view models and recorded requests.
 */
package app.momentum.spaces

import android.app.KeyguardManager
import android.app.NotificationManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.CancellationSignal
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.webkit.WebMessageCompat
import app.momentum.stubs.StandInState
import app.momentum.stubs.UniAssignment
import app.momentum.stubs.UniSlot
import app.momentum.stubs.CampusNotice
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.Executor
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The phone's BiometricPrompt, which can't be shown here: it keeps what the app handed on (the prompt with its
 * key's cipher, and the callback) so a test can answer as the user's finger would.
 */
@Implements(BiometricPrompt::class)
class ShadowFingerprintPrompt {
    /**
     * Robolectric fills this with the real prompt being shadowed, whose title is recorded.
     */
    @RealObject lateinit var prompt: BiometricPrompt

    /**
     * Holds what the app passed to authenticate, so the test can answer through the same executor
     * and callback.
     */
    class Asked(val title: String, val crypto: BiometricPrompt.CryptoObject, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback) {
        /**
         * The result is delivered on the app's executor, the way the platform prompt delivers its
         * results.
         */
        fun succeed() = executor.execute {
            // AuthenticationResult has no public constructor, so reflection builds it from the
            // app's CryptoObject and an int argument of 2.
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, 2),
            )
            callback.onAuthenticationSucceeded(result)
        }
        /**
         * Reports a user cancel, which sends the app back to its PIN pad.
         */
        fun cancel() = executor.execute { callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }
    }

    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        // Nothing is shown and the cancel signal is ignored; the app hears nothing until the test
        // calls succeed or cancel.
        asked += Asked(prompt.title.toString(), crypto, executor, callback)
    }

    /**
     * A static list of prompts in the order asked; size counts the prompts since the field
     * initializer cleared it.
     */
    companion object { val asked = mutableListOf<Asked>() }
}

/** More of My Uni's jobs from MainActivity, as Asha: the lock, Today, Learn and the library reader (web shadows in UniJobsTest.kt). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.webkit"], shadows = [ShadowPageFeatures::class, ShadowPageChannel::class, ShadowFingerprintPrompt::class])
class UniMoreJobsTest {
    /**
     * This runs when the instance is built, before the rule launches the activity, so the app
     * starts on fresh state.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        ShadowPageChannel.listeners.clear()
        ShadowPageChannel.scripts.clear()
        ShadowFingerprintPrompt.asked.clear()
        // The app's keys live in SoftKeyStore for the length of the test, and tests read and
        // remove them there.
        SoftKeyStore.install()
    }

    /**
     * Uninstalled after every test so the next one starts with no keys.
     */
    @After fun dropTheKeys() = SoftKeyStore.uninstall()

    /**
     * Read from the state each time it is used.
     */
    private val asha get() = core.read { it.userByMomentumId(TestCore.ASHA)!!.id }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val replies = PageReplies()

    /**
     * Checks once, with no waiting.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun described(desc: String) =
        compose.onAllNodes(hasContentDescription(desc, substring = true)).fetchSemanticsNodes().isNotEmpty()


    /** Posts [message] as the newest page (from [origin]) would. */
    private fun page(message: JSONObject, origin: String = BuildConfig.EDUCATION_ORIGIN) {
        // The newest registered page is the one that receives the message.
        val (view, listener) = ShadowPageChannel.listeners.last()
        compose.runOnUiThread {
            // The origin is a parameter so a test can post as a page from somewhere else.
            listener.onPostMessage(view, WebMessageCompat(message.toString()), Uri.parse(origin), true, replies)
        }
        compose.waitForIdle()
    }

    /**
     * Takes the activity's ViewModelProvider, so this returns the LibraryViewModel already created
     * for that activity.
     */
    private val library get() = ViewModelProvider(compose.activity)[LibraryViewModel::class.java]

    private fun lastView(): WebView = ShadowPageChannel.listeners.last().first

    /** The main frame of [view] failing to load, as the WebView reports it. */
    private fun failLoading(view: WebView) = compose.runOnUiThread {
        // A main-frame GET for the URL the view last loaded, which makes the app treat the error
        // as the page itself failing.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowOf(view).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Calls the view's own WebViewClient with a host-lookup error, as a real WebView would
        // report an unreachable host.
        shadowOf(view).webViewClient.onReceivedError(view, request, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
    }

    /** Settings › My Uni lock. */
    private fun openLockSettings() {
        compose.openSettings()
        compose.waitForText("My Uni lock")
        compose.onNodeWithText("My Uni lock").performScrollTo().performClick()
        compose.waitForText("My Uni asks for a PIN when you come back to it.")
    }

    /** Types into [field] (on a settings page, scrolled to first). */
    private fun type(field: String, text: String, scroll: Boolean = true) =
        compose.onNodeWithText(field).apply { if (scroll) performScrollTo() }.performTextInput(text)

    /**
     * Requiring a click action picks the button rather than a label with the same text.
     */
    private fun press(button: String, scroll: Boolean = true) =
        compose.onNode(hasText(button) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()

    /** A key of the lock's PIN pad. */
    private fun key(digit: Char) = compose.onNode(hasText(digit.toString()) and hasClickAction()).performClick()

    /** Scrolls the screen drawn last to [text]. */
    private fun reveal(text: String) =
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring = true))

    /** The app in the background for over a minute, then back. */
    private fun awayForAMinute() {
        // CREATED puts the activity in the background, the clock moves 61 seconds, just past a
        // minute, and RESUMED brings it back, where the lock must show.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("My Uni is locked")
    }

    @Test // UNI-2
    fun theMyUniLockTakesAPinAFingerprintAndThePasswordAndIsChangedAndTurnedOff() {
        // The store reads the same lock settings for this user that the app writes.
        val store = MyUniLockStore(ShellStart.app, asha)
        // A secure device and an available biometric are what let the fingerprint switch work.
        shadowOf(ShellStart.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(ShellStart.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        openLockSettings()
        // A run is too easy to guess; 2580 turns the lock on.
        type("New PIN", "1234")
        press("Turn on")
        compose.waitForText("Pick a PIN that's harder to guess, not a run like 1234.")
        type("New PIN", "2580")
        press("Turn on")
        compose.waitForText("My Uni lock is on. My Uni asks for this PIN when you come back to it.")
        assertTrue(store.on && store.matches("2580"))
        // Fingerprint: on only once the phone's prompt, with the lock's key, has been passed.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.waitUntil(15_000) { ShadowFingerprintPrompt.asked.isNotEmpty() }
        assertEquals("Use fingerprint for My Uni", ShadowFingerprintPrompt.asked.last().title)
        // The key stored under the store's fingerprint alias must be an AES key.
        assertEquals(SoftKeyStore.keys[store.fingerprintAlias]!!.algorithm, "AES")
        ShadowFingerprintPrompt.asked.last().succeed()
        compose.waitForText("Fingerprint unlock for My Uni is on. Your PIN still works.")
        // Changing the PIN needs the one in use.
        type("Current PIN", "1111")
        type("New PIN", "3691")
        press("Change PIN")
        compose.waitForText("Wrong PIN.")
        type("Current PIN", "2580")
        type("New PIN", "3691")
        press("Change PIN")
        compose.waitForText("Your My Uni PIN is changed.")
        // Changing the PIN leaves fingerprint unlock on.
        assertTrue(store.matches("3691") && store.fingerprint)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Personal controls")
        // Two backs leave Settings, so openMyUni starts from the main screen.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(15_000) { !shows("Personal controls") }
        compose.openMyUni()
        // Away for over a minute: sealed. The fingerprint is asked for at once; put aside, the PIN opens it.
        awayForAMinute()
        // The second prompt is the one raised at unlock.
        compose.waitUntil(15_000) { ShadowFingerprintPrompt.asked.size == 2 }
        assertEquals("Open My Uni", ShadowFingerprintPrompt.asked.last().title)
        ShadowFingerprintPrompt.asked.last().cancel()
        "1111".forEach { key(it) }
        // One wrong PIN leaves four tries before a wait.
        compose.waitForText("Wrong PIN. 4 tries left before a wait.")
        "3691".forEach { key(it) }
        compose.waitUntil(15_000) { !shows("My Uni is locked") }
        // Sealed again, on a phone that has lost the PIN's key: the fingerprint leads to the password and a new PIN.
        awayForAMinute()
        compose.waitUntil(15_000) { ShadowFingerprintPrompt.asked.size == 3 }
        // Deleting every key whose alias has this prefix leaves the PIN's key missing, so a passed
        // fingerprint leads to the password step instead of opening My Uni.
        SoftKeyStore.keys.keys.removeAll { it.startsWith("momentum-myuni-pin-") }
        ShadowFingerprintPrompt.asked.last().succeed()
        compose.waitForText("Momentum password")
        type("Momentum password", "not my password", scroll = false)
        press("Confirm password", scroll = false)
        compose.waitForText("That password isn't right.")
        type("Momentum password", TestCore.ASHA_PASSWORD, scroll = false)
        press("Confirm password", scroll = false)
        compose.waitForText("New PIN")
        type("New PIN", "7415", scroll = false)
        press("Save PIN", scroll = false)
        compose.waitUntil(15_000) { !shows("My Uni is locked") }
        assertTrue(store.matches("7415"))
        // The reauth endpoint was called twice: 401 for the wrong password, then 200.
        assertEquals(listOf(401, 200), core.read { s -> s.requests.filter { it.path == "/api/v2/account/reauth" }.map { it.status } })
        // Off, with the PIN in use (Settings is reached from Feed).
        compose.waitUntil(15_000) { ShadowPageChannel.listeners.size == 3 }
        page(JSONObject().put("type", "spaces"))
        compose.waitForText("Your Spaces")
        // Settings is reached from Feed, so the test leaves My Uni that way.
        compose.onNodeWithText("Feed").performClick()
        openLockSettings()
        type("Current PIN", "7415")
        press("Turn off")
        compose.waitForText("My Uni lock is off. My Uni opens without a PIN.")
        // Turning the lock off with the current PIN clears the store's on flag.
        assertTrue(!store.on)
    }

    @Test // UNI-8
    fun aCampusNoticeOpensTodayWithLessonsNoticesDueWorkAttendanceAndTomorrow() {
        val today = LocalDate.now()
        core.read { s ->
            val linear = s.classes.values.first { it.name.startsWith("Linear") }
            val data = s.classes.values.first { it.name.startsWith("Data") }
            // Today's and tomorrow's default slots are removed so that only the seeded ones
            // appear.
            s.uni.slots.removeAll { it.day == today.dayOfWeek.value || it.day == today.plusDays(1).dayOfWeek.value }
            s.uni.slots += UniSlot(StandInState.newId(), linear.orgId, linear.id, linear.teachers.first(), today.dayOfWeek.value, "00:00", "00:01", "Early seminar", "Hall 1")
            s.uni.slots += UniSlot(StandInState.newId(), data.orgId, data.id, data.teachers.first(), today.plusDays(1).dayOfWeek.value, "09:00", "10:00", "Graphs tutorial", "Lab 2")
            s.uni.notices += CampusNotice(StandInState.newId(), data.orgId, data.id, "notice", "Lab moved to Hall 2", "Bring your laptops.", s.now())
            // A notice with a null class id applies to the whole organization rather than to one
            // class.
            s.uni.notices += CampusNotice(StandInState.newId(), data.orgId, null, "notice", "Library closes early", "At four on Friday.", s.now())
            // Due in 2 days counts as this week, 1 day ago as overdue, and 20 days out is left off
            // the list.
            s.uni.assignments += UniAssignment(StandInState.newId(), data.id, "homework", "Graph worksheet", "", today.plusDays(2).toString())
            s.uni.assignments += UniAssignment(StandInState.newId(), data.id, "quiz", "Stacks quiz", "", today.minusDays(1).toString())
            s.uni.assignments += UniAssignment(StandInState.newId(), data.id, "essay", "Term essay", "", today.plusDays(20).toString())
            val me = s.userByMomentumId(TestCore.ASHA)!!.id
            // For Linear Algebra: absent 1 and 2 days ago, present 3 days ago, so 1 of 3 classes
            // attended, which shows as 33%.
            listOf(1L to "absent", 2L to "absent", 3L to "present").forEach { (back, status) ->
                s.uni.attendance[Triple(linear.id, me, today.minusDays(back).toString())] = status
            }
        }
        compose.waitUntil(15_000) { described("Mode switcher") }
        // The campus notice's banner, tapped.
        SpacesNotifications.show(ShellStart.app, SpacesNotifications.CAMPUS, 3001, "Northwind University", "Lab moved to Hall 2", "my-uni-notices", forUser = asha)
        // single() fails unless exactly one notification was posted.
        val banner = shadowOf(ShellStart.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // savedIntent is the intent inside the banner's PendingIntent, which is what tapping it
        // would deliver.
        val tap = shadowOf(banner.contentIntent).savedIntent
        // Delivered through onNewIntent, because the activity is already running.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        compose.waitForText("Early seminar", substring = true)
        assertTrue(shows("Done", substring = true) && shows("Northwind University"))
        compose.waitForText("Lab moved to Hall 2")
        assertTrue(shows("Library closes early"))
        // The student's work and attendance are read last.
        compose.waitUntil(15_000) { !shows("Loading…") }
        // Due: this week's and the overdue work, not the essay weeks away; and the class below the attendance line.
        reveal("Graph worksheet")
        assertTrue(shows("Graph worksheet · Data Structures (CS-201) · ${today.plusDays(2)} · Due this week"))
        reveal("Stacks quiz")
        assertTrue(shows("Stacks quiz · Data Structures (CS-201) · ${today.minusDays(1)} · Overdue"))
        assertTrue(!shows("Term essay", substring = true))
        reveal("Linear Algebra (MA-104): 33%")
        reveal("Tomorrow")
        compose.onAllNodesWithText("Tomorrow")[0].performClick()
        compose.waitForText("Graphs tutorial", substring = true)
        // Switching to Tomorrow replaces today's lessons.
        assertTrue(!shows("Early seminar", substring = true))
        core.read { s ->
            assertTrue(s.requests.any { it.path.endsWith("/academic/notices") && it.userId == asha && it.status == 200 })
        }
    }

    @Test // UNI-4
    fun learnOpensFromMyUniAndHandsItsTemplatesToTools() {
        compose.openMyUni()
        page(JSONObject().put("type", "open").put("screen", "learn").put("role", "student"))
        // The Learn page is the second view registered in this test.
        compose.waitUntil(15_000) { ShadowPageChannel.listeners.size == 2 }
        assertEquals("https://education.service.example/my-uni-app/learn/index.html", shadowOf(lastView()).lastLoadedUrl)
        // The Learn page's start script begins with its window.MomentumLearn assignment.
        assertTrue(ShadowPageChannel.scripts.last().startsWith("window.MomentumLearn="))
        // The hub handoff has no supplier in this build: the page is told so.
        page(JSONObject().put("type", "handoff"))
        compose.waitUntil(15_000) { replies.sent.isNotEmpty() }
        assertTrue(JSONObject(replies.sent.last()).isNull("code"))
        // A name outside the templates folder is ignored; one that isn't bundled fails, and Retry builds the page again.
        page(JSONObject().put("type", "template").put("name", "../secrets.csv"))
        page(JSONObject().put("type", "template").put("name", "timetable.csv"))
        compose.waitForText("This template couldn't open.")
        compose.onNodeWithText("Retry").performClick()
        // Retry builds the page again as a third view, and later messages go to it.
        compose.waitUntil(15_000) { ShadowPageChannel.listeners.size == 3 }
        // The gradebook template opens in Tools' spreadsheet.
        page(JSONObject().put("type", "template").put("name", "gradebook.csv"))
        compose.waitForText("A1")
        compose.waitForText("gradebook")
        val bundled = ShellStart.app.assets.open("myuni/learn/templates/gradebook.csv").use { it.readBytes() }
        // The template is copied unchanged, byte for byte, both to the cache and to Tools' folder.
        assertTrue(bundled.contentEquals(File(ShellStart.app.cacheDir, "learn-templates/gradebook.csv").readBytes()))
        assertTrue(bundled.contentEquals(File(ShellStart.app.filesDir, "tools/gradebook.csv").readBytes()))
        // The cache folder holds only gradebook.csv, so neither the ignored name nor the missing
        // template left a file.
        assertEquals(listOf("gradebook.csv"), File(ShellStart.app.cacheDir, "learn-templates").list()!!.toList())
    }

    @Test // UNI-11
    fun theLibraryReaderOpensFromSearchRetriesAndClosesWhenItsPageSaysSo() {
        compose.openFromSearch("library", "Open textbooks for every student · shelves by subject")
        compose.waitUntil(15_000) { ShadowPageChannel.listeners.isNotEmpty() }
        val first = lastView()
        // The reader loads its embed URL, with the theme set to light and the language left empty.
        assertEquals("https://education.service.example/library/?embed=1&theme=light&lang=", shadowOf(first).lastLoadedUrl)
        // The reader can't be reached: it says so, and Retry builds a new view.
        failLoading(first)
        compose.waitForText("The library couldn't open. Check your connection and try again.")
        compose.onNodeWithText("Retry").performClick()
        // Retry builds a second view instead of reloading the first.
        compose.waitUntil(15_000) { ShadowPageChannel.listeners.size == 2 }
        compose.waitUntil(15_000) { !shows("The library couldn't open. Check your connection and try again.") }
        // Only the library's own page can close it.
        page(JSONObject().put("type", "close"), origin = "https://elsewhere.example")
        assertTrue(library.visible)
        page(JSONObject().put("type", "close"), origin = BuildConfig.LIBRARY_ORIGIN)
        // A close from the library's own origin hides it.
        compose.waitUntil(15_000) { !library.visible }
    }
}
