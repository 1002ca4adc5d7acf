/*
 * Drives the signed-in shell through Compose UI tests under Robolectric: the mode switcher dot
 * (hold and slide onto the ring, or tap for the spaces sheet), the island tabs, the settings pages
 * and the wellbeing nudges. Each test class builds a TestCore and calls ShellStart.prepare in its
 * property initialisers, which run before the compose rule launches MainActivity, so process-wide
 * state is reset and the SharedPreferences files are seeded before the first frame. Tests then act
 * on semantics nodes and read the results back from SwitcherSettings or the preference files.
 * Small rule extensions find nodes by text or description, scroll the topmost settings list and
 * find the switch on a setting's row by its bounds.
 */
package app.momentum.spaces

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A fresh process for the signed-in shell: welcome done, notifications allowed, on-device stores unloaded. */
internal object ShellStart {
    /**
     * Resolved on every access rather than held, so each use asks ApplicationProvider for the
     * application context.
     */
    val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Looks up, inside the core's read, the user whose Momentum ID is TestCore.ASHA and returns
     * that user's internal id; the !! throws if the user is not seeded.
     */
    val ashaId: String get() = TestCore.standIn.read { it.userByMomentumId(TestCore.ASHA)!!.id }

    /**
     * Steps in order: grant the notification permission, close the feedback sheet, mark welcome
     * finished, then null the prefs, since and userId fields of each on-device store by reflection
     * so the next access loads them again; runCatching skips stores that lack one of those fields.
     */
    fun prepare() {
        // Grants POST_NOTIFICATIONS through the Robolectric application shadow, so any permission
        // check in the app sees it granted.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The feedback sheet's state outlives a test in this process.
        Feedback.close()
        // Marks the welcome flow finished for this user id before launch.
        InterestPrefs.finishWelcome(app, ashaId)
        // The on-device stores load once per process; each test is a new process.
        listOf(TimeLimits, UsageClock, LikeCounts, HiddenWords, WatchHistory, MutedAccounts, FeedPins).forEach { store ->
            listOf("prefs", "since", "userId").forEach { name ->
                runCatching { store.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(store, null) }
            }
        }
    }

    /**
     * Opens a private SharedPreferences file by name; tests seed and read the stores' files
     * through it directly.
     */
    fun prefs(file: String) = app.getSharedPreferences(file, Context.MODE_PRIVATE)
}

/**
 * Checks once without waiting; the unmerged tree is searched so text inside a merged parent such
 * as a button still counts, and the match is on the whole text.
 */
private fun AndroidComposeTestRule<*, *>.exists(text: String) =
    onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Matches any part of a content description on the merged tree, so a description that contains
 * desc among other words counts.
 */
private fun AndroidComposeTestRule<*, *>.described(desc: String) =
    onAllNodes(hasContentDescription(desc, substring = true)).fetchSemanticsNodes().isNotEmpty()

/**
 * Polls described for up to 15 seconds; waitUntil throws on timeout, which fails the test.
 */
private fun AndroidComposeTestRule<*, *>.waitForDescription(desc: String) = waitUntil(15_000) { described(desc) }

/** Scrolls the settings page (drawn over the shell, so last) until [text] shows. */
private fun AndroidComposeTestRule<*, *>.reveal(text: String): SemanticsNodeInteraction {
    // The settings page draws after the shell, so the last node with a scroll-to-index action is
    // taken as its list; performScrollToNode scrolls until a child with this text is composed and
    // in view.
    onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text))
    // onNodeWithText needs exactly one match, so the reveal fails if the text appears twice.
    return onNodeWithText(text)
}

/** The switch on the same row as the setting called [title]. */
internal fun AndroidComposeTestRule<*, *>.switchBeside(title: String): SemanticsNodeInteraction {
    // Scrolls the row into view first so its bounds and its switch are both on screen.
    reveal(title)
    // Bounds are in pixels in root coordinates, the same space the switches' bounds use.
    val row = onNodeWithText(title).fetchSemanticsNode().boundsInRoot
    val switches = onAllNodes(isToggleable()).fetchSemanticsNodes()
    // Picks the first Switch whose vertical centre lies from 30 px above the title's top to 40 px
    // below its bottom; a title at top 200 and bottom 240 accepts centres 170 to 280.
    val i = switches.indexOfFirst {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Switch &&
            it.boundsInRoot.center.y in (row.top - 30f)..(row.bottom + 40f)
    }
    assertTrue("no switch beside $title", i >= 0)
    // Indexes a fresh query of the same matcher, so it relies on both fetches returning the
    // toggleable nodes in the same order.
    return onAllNodes(isToggleable())[i]
}

@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    /**
     * Seeds one watch-history entry under the user id; commit() writes synchronously, so the file
     * holds it before MainActivity launches.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        // One video watched on this phone earlier.
        ShellStart.prefs("momentum.watch-history").edit()
            .putString(ShellStart.ashaId, """[{"k":"video","id":"v1","t":"Linked lists","a":"Dev","at":1}]""").commit()
    }

    /**
     * Launches MainActivity before each test, after the property initialisers above have run.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A new SwitcherSettings on each access, so each assertion reads through a fresh instance.
     */
    private val settings get() = SwitcherSettings(ShellStart.app)
    /**
     * Matches the exact description "Mode switcher"; a second match would make single-node calls
     * fail.
     */
    private val dot get() = compose.onNodeWithContentDescription("Mode switcher")

    /**
     * Waits for the dot, then lets pending composition settle before a test acts.
     */
    private fun shell() {
        compose.waitForDescription("Mode switcher")
        compose.waitForIdle()
    }

    /** Holds the dot until the ring opens and returns the labels it offers. */
    private fun holdDot(): List<String> {
        // Presses without lifting, then moves the test clock 400 ms so the hold can open the ring;
        // the pointer stays down for releaseOn or a later up().
        dot.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(400)
        compose.waitForIdle()
        // Counts a mode as offered when any node shows its short title, so the same text elsewhere
        // on screen would also count.
        return AllSpaceModes.map { it.shortTitle() }.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().size > 0 }
    }

    /** Slides from the held dot onto the ring's [label] and lifts there. */
    private fun releaseOn(label: String) {
        // Pixels per dp, used to turn the 48 dp offset into pixels.
        val d = compose.density.density
        val dotBox = dot.fetchSemanticsNode().boundsInRoot
        val labelAt = compose.onAllNodesWithText(label).fetchSemanticsNodes().last().boundsInRoot.center
        // Vector from the dot's centre to the label's centre.
        val v = labelAt - dotBox.center
        // The label sits 48 dp beyond its mode's circle, on the line out of the dot.
        val slot = labelAt - v / v.getDistance() * (48f * d)
        // Touch positions are local to the dot node, so the slot is given as an offset from
        // center; the move goes halfway first, then onto the slot.
        dot.performTouchInput {
            moveTo(center + (slot - dotBox.center) * 0.5f)
            moveTo(center + (slot - dotBox.center))
        }
        // Lets 100 ms pass at the slot before lifting.
        compose.mainClock.advanceTimeBy(100)
        dot.performTouchInput { up() }
        compose.waitForIdle()
    }

    @Test // ST-11
    fun holdingTheDotAndLiftingOnAModeSwitchesToIt() {
        shell()
        val offered = holdDot()
        // Only this edition's modes are offered; held-back modes stay out.
        assertTrue(offered.toString(), "Pulse" in offered && "Watch" in offered)
        // Modes outside this edition must not show on the ring.
        listOf("Bro", "Maps", "Ride", "UPI", "Connect").forEach { assertFalse(it, it in offered) }
        releaseOn("Pulse")
        // The dot's state description changes to the chosen mode's name once the switch lands.
        compose.waitUntil(15_000) { compose.onNodeWithContentDescription("Mode switcher").fetchSemanticsNode().config[SemanticsProperties.StateDescription] == "Pulse mode" }
        compose.waitForText("Pulse")
        // The chosen mode is stored by its lowercase id.
        assertEquals("pulse", settings.lastMode)
    }

    @Test // ST-11
    fun tappingTheDotOpensYourSpaces() {
        shell()
        dot.performClick()
        compose.waitForText("Your Spaces")
        // System back closes the sheet; the wait confirms it left before the second open.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(15_000) { !compose.exists("Your Spaces") }
        // TalkBack's click on the dot does what a tap does.
        dot.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Your Spaces")
    }

    @Test // ST-12
    fun pickingATileInYourSpacesOpensThatMode() {
        shell()
        dot.performClick()
        compose.waitForText("Your Spaces")
        // Only the modes of this edition get tiles.
        listOf("Feed", "Flow", "Watch", "Pulse", "My Uni").forEach { assertTrue(it, compose.exists(it)) }
        listOf("Bro", "Maps", "Ride", "UPI").forEach { assertFalse(it, compose.exists(it)) }
        compose.onNodeWithText("Watch").performClick()
        // Both must hold: the sheet closed and a node described with "Shorts" present.
        compose.waitUntil(15_000) { !compose.exists("Your Spaces") && compose.described("Shorts") }
        assertEquals("Watch mode", dot.fetchSemanticsNode().config[SemanticsProperties.StateDescription])
        assertEquals("watch", settings.lastMode)
    }

    @Test // ST-13
    fun islandTabsOpenTheModesPagesAndTheInboxHasItsOwnIsland() {
        shell()
        // All five island tabs are present on the home island.
        listOf("Home", "Explore", "Create", "Activity", "Profile").forEach { assertTrue(it, compose.described(it)) }
        compose.onNodeWithContentDescription("Explore").performClick()
        compose.waitForText("Search")
        compose.onNodeWithContentDescription("Home").performClick()
        compose.waitForText("For you")
        // The inbox island replaces the tabs: Sign-ins, Chats, Calls and You appear and Explore
        // goes.
        compose.onNodeWithContentDescription("Inbox").performClick()
        compose.waitForDescription("Sign-ins")
        listOf("Chats", "Calls", "You").forEach { assertTrue(it, compose.described(it)) }
        assertFalse(compose.described("Explore"))
        // The profile page is checked against the user's stored display name.
        val name = core.read { it.userByMomentumId(TestCore.ASHA)!!.name }
        compose.onNodeWithContentDescription("You").performClick()
        compose.waitForText(name)
    }

    @Test // ST-13
    fun islandHidesWhileTheFeedScrollsAndComesBack() {
        shell()
        // Feed content has loaded once this text appears.
        compose.waitForText("Office hours", substring = true)
        val lists = compose.onAllNodes(hasScrollAction())
        // Takes the tallest scrollable node as the feed.
        val feed = lists.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.height }.index
        // With auto-advance off, only the advanceTimeBy calls move animations, so the island can
        // be checked mid-gesture.
        compose.mainClock.autoAdvance = false
        lists[feed].performTouchInput { swipeUp(durationMillis = 200) }
        compose.mainClock.advanceTimeBy(200)
        // 200 ms after the swipe began the island must be gone.
        assertFalse("island still shown", compose.described("Explore"))
        compose.mainClock.advanceTimeBy(1_000)
        // After another second without scrolling it must be back.
        assertTrue("island not back", compose.described("Explore"))
        compose.mainClock.autoAdvance = true
    }

    @Test // ST-14
    @Config(qualifiers = "w1024dp-h768dp")
    fun aWideWindowInThePhoneBuildKeepsThePhoneShell() {
        shell()
        // Confirms the window really is at least the medium width class.
        assertTrue(compose.activity.resources.configuration.screenWidthDp >= Adaptive.MEDIUM.value)
        // SpacesShell takes the tablet frame only in a tablet build (BuildConfig.TABLET); this is the phone build.
        assertTrue(compose.described("Explore"))
        // Either of these descriptions would mean the tablet rail is drawn.
        assertFalse("tablet rail shown", compose.described("Settings") || compose.described("Your profile"))
    }

    @Test // ST-15
    fun settingsOpensFromTheInboxWithItsSections() {
        shell()
        compose.openSettings()
        compose.waitForText("Personal controls")
        listOf("Your Spaces", "Watch", "Notifications", "Personal controls", "Tags and mentions", "Camera", "About", "Your account")
            .forEach { assertTrue(it, compose.exists(it)) }
        compose.onNodeWithText("About").performScrollTo().performClick()
        // The About page shows the build's version name as part of a longer text.
        compose.waitForText(BuildConfig.VERSION_NAME, substring = true)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Personal controls")
        compose.onNodeWithText("Personal controls").performClick()
        compose.waitForText("Daily limit")
    }

    @Test // ST-16
    fun displayChoicesPersistAndAHiddenModeLeavesTheSwitcher() {
        shell()
        compose.openSettings()
        compose.waitForText("Personal controls")
        compose.onNodeWithText("Your Spaces").performClick()
        compose.waitForText("Theme")
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        compose.onNodeWithText("Left").performScrollTo().performClick()
        compose.switchBeside("Haptics").performClick()
        compose.switchBeside("Reduce motion").performClick()
        // Index 3 of the nodes showing "Hidden" is taken as Pulse's row.
        compose.onAllNodesWithText("Hidden")[3].performScrollTo().performClick() // Pulse's row
        compose.waitForIdle()
        // Captured once so every assertion below reads the same instance.
        val stored = settings
        assertEquals("dark", stored.theme)
        assertTrue(stored.left)
        assertFalse(stored.haptics)
        assertTrue(stored.reduceMotion)
        assertEquals(setOf("pulse"), stored.hidden)
        // Pulse was a favourite too: it left the favourites first.
        assertFalse("pulse" in stored.favourites)
        // Favourites are at their minimum now, so Flow can't be hidden until it leaves them.
        compose.onAllNodesWithText("Hidden")[1].performScrollTo().performClick()
        compose.waitForText("Flow is a favourite. Remove it from favourites first.")
        // The refused tap leaves the stored hidden set unchanged.
        assertEquals(setOf("pulse"), settings.hidden)

        // Back out of the page, settings and the inbox to the feed.
        repeat(3) { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        compose.waitForDescription("Explore")
        // Holding the dot again shows the ring read the stored hidden set.
        val offered = holdDot()
        assertFalse(offered.toString(), "Pulse" in offered)
        assertTrue(offered.toString(), "Watch" in offered)
        // Lifts the pointer holdDot left down, without sliding onto a label.
        dot.performTouchInput { up() }
    }

    @Test // ST-18
    fun personalControlsAreChosenAndKeptOnThePhone() {
        val user = ShellStart.ashaId
        shell()
        compose.openSettings()
        compose.waitForText("Personal controls")
        compose.onNodeWithText("Personal controls").performClick()
        compose.waitForText("Daily limit")
        // The assertions below expect 45 as the stored limit and 20 as the stored break.
        compose.reveal("45 min").performClick()
        compose.reveal("20 min").performClick()
        compose.switchBeside("Hide offensive comments").performClick()
        compose.switchBeside("Hide like and view counts").performClick()
        // Clearing asks for confirmation first; "Nothing yet." shows after it.
        compose.reveal("Clear history").performClick()
        compose.waitForText("Clear watch history?")
        compose.onNodeWithText("Clear").performClick()
        compose.waitForText("Nothing yet.")

        val time = ShellStart.prefs("momentum.time")
        assertEquals(45, time.getInt("limit", 0))
        assertEquals(20, time.getInt("break", 0))
        // The flag is kept per user under the key "<user id>:offensive".
        assertTrue(ShellStart.prefs("momentum.hidden-words").getBoolean("$user:offensive", false))
        assertTrue(ShellStart.prefs("momentum.counts").getBoolean("hide-others", false))
        // The seeded entry is replaced by an empty JSON array under the same user id.
        assertEquals("[]", ShellStart.prefs("momentum.watch-history").getString(user, null))
    }
}

/** The shell with limits and usage already on the phone from earlier sessions. */
@RunWith(RobolectricTestRunner::class)
class ShellWellbeingJobsTest {
    /**
     * Taken once so the day key and the last-stop time agree.
     */
    private val now = System.currentTimeMillis()
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        // Stored limit is 15 minutes and break 10, read as minutes by the assertions below.
        ShellStart.prefs("momentum.time").edit().putInt("limit", 15).putInt("break", 10).commit()
        // 15 minutes already today, and a session of 10 minutes stopped a minute ago.
        ShellStart.prefs("momentum.usage").edit()
            .putString("days", "${UsageClock.today(now)}:${15 * 60_000L}")
            .putLong("session", 10 * 60_000L)
            .putLong("last-stop", now - 60_000L)
            .commit()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test // ST-18, ST-19
    fun storedLimitsLoadAtStartAndTheClockNudgesForTheLimitThenABreak() {
        // Waits for the shell without the extra idle, so the clock below starts from launch.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        // The stored values are loaded into TimeLimits at start.
        assertEquals(15, TimeLimits.dailyLimitMin)
        assertEquals(10, TimeLimits.breakMin)
        // Moves the test clock 61 seconds; the test expects the daily-limit notice then, with 15
        // minutes already used today.
        compose.mainClock.advanceTimeBy(61_000)
        compose.waitForText("You've reached your daily time on Spaces.")
        // The notice records today's day value, so it is not shown again the same day.
        assertEquals(UsageClock.today(), ShellStart.prefs("momentum.usage").getLong("limit-shown", -1))
        // Another 61 seconds; the test expects the break prompt, and break-ack must reach at least
        // 600,000 ms.
        compose.mainClock.advanceTimeBy(61_000)
        compose.waitForText("Time for a break?")
        assertTrue(ShellStart.prefs("momentum.usage").getLong("break-ack", 0) >= 10 * 60_000L)
    }
}
