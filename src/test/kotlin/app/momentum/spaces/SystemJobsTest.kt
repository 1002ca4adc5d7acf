/*
 * Drives the app's system-level jobs under Robolectric: notification channels and banners,
 * periodic background checks, push registration and push hints, the update check,
 * picture-in-picture buttons, and entry from a tapped banner, the widget, a shared file or a deep
 * link. TestWork swaps in a test WorkManager whose driver decides when each job's constraints and
 * period delay count as met, so a background run happens only where a test calls the driver. Each
 * class builds a fresh Core signed in as Asha, prepares the shell and starts TestWork before any
 * activity launches, then stops TestWork after every test. Banners are read back from the shadow
 * NotificationManager through TestWork.tray and the title and text extensions. A test moves the
 * activity to CREATED before it expects a banner, because banners wait for the app to leave the
 * screen.
 */
package app.momentum.spaces

import android.app.Notification
import android.app.NotificationManager
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.momentum.stubs.Message
import app.momentum.stubs.StandInState
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** WorkManager as on a phone, but run by the test's driver: work runs when the test says its constraints are met. */
internal object TestWork {
    /**
     * SynchronousExecutor runs each work request on the calling thread rather than on a pool, so a
     * worker starts inside the driver call that releases it.
     */
    fun start() = WorkManagerTestInitHelper.initializeTestWorkManager(
        ShellStart.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )

    /**
     * getTestDriver gives null until start() has set up the test WorkManager, so reading this
     * before start() throws.
     */
    val driver get() = WorkManagerTestInitHelper.getTestDriver(ShellStart.app)!!

    /**
     * Blocks on the future and lists every WorkInfo kept under the unique name, cancelled and
     * finished ones included; this is why tests check state and use single().
     */
    fun unique(name: String): List<WorkInfo> = WorkManager.getInstance(ShellStart.app).getWorkInfosForUniqueWork(name).get()

    /** Later test classes start the host's own WorkManager again. */
    fun stop() = WorkManagerImpl.setDelegate(null)

    /**
     * The Robolectric shadow of the system NotificationManager; its allNotifications lists what is
     * posted at the moment it is read.
     */
    val tray get() = shadowOf(ShellStart.app.getSystemService(NotificationManager::class.java))
}

/**
 * Null when the notification carries no title. toString turns a possibly styled CharSequence into
 * a String that assertEquals can compare.
 */
internal fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
/**
 * Same as title(), for the body text in EXTRA_TEXT.
 */
internal fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** Notifications, background checks, push hints and picture-in-picture, from MainActivity as Asha. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SystemJobsTest {
    // Initialisers run in order, so Core, the shell and the test WorkManager all exist before the
    // compose rule launches MainActivity, and the app's first enqueued work goes to the test
    // instance.
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        TestWork.start()
    }

    // Launches MainActivity for each test; activityRule.scenario lets tests move it between
    // lifecycle states.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Runs after every test, failing ones too, so no test WorkManager is left behind for the next
    // class.
    @After fun stopWork() = TestWork.stop()

    // Read on every use, so it gives whatever id ShellStart holds at that moment.
    private val asha get() = ShellStart.ashaId

    // Waits for the signed-in shell, which the Mode switcher marks.
    private fun shell() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        // Lets pending launch work settle before the test asserts on enqueued jobs or channels.
        compose.waitForIdle()
    }

    // Every banner currently posted; tests compare its size before and after a run.
    private fun banners() = TestWork.tray.allNotifications

    /** Clicks the switch on the same row as [title] on the settings page. */
    private fun flipSwitchBeside(title: String) {
        // Scrolls the last scrollable container until the row titled [title] is composed, since a
        // lazy list composes only rows near the screen.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(title))
        val row = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        // Takes the first Switch whose vertical centre lies from 30px above to 40px below the
        // title's bounds. For a title at top 500 and bottom 540 that band is 470..580.
        val i = switches.fetchSemanticsNodes().indexOfFirst {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Switch && it.boundsInRoot.center.y in (row.top - 30f)..(row.bottom + 40f)
        }
        // Calls the switch's click action directly instead of injecting a touch at its centre.
        switches[i].performSemanticsAction(SemanticsActions.OnClick)
    }

    // Six channels must exist right after launch, no more and no fewer. A call banner posts only
    // while the app is off screen and only before its expiry time.
    @Test // SYS-1
    fun channelsAreMadeAtLaunchAndBannersWaitForTheAppToLeaveTheScreen() {
        shell()
        val manager = ShellStart.app.getSystemService(NotificationManager::class.java)!!
        assertEquals(
            setOf("messages", "myuni-groups", "campus-notices", "app-updates", "general", "activity"),
            manager.notificationChannels.map { it.id }.toSet(),
        )
        // The app counts as foreground while resumed, so the first call is held back.
        assertTrue(SpacesNotifications.foreground)
        SpacesNotifications.incomingCall(ShellStart.app, System.currentTimeMillis() + 30_000)
        assertTrue(banners().isEmpty())

        // CREATED takes the activity through onPause and onStop, which clears the foreground flag.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(SpacesNotifications.foreground)
        SpacesNotifications.incomingCall(ShellStart.app, System.currentTimeMillis() + 30_000)
        val call = banners().single()
        assertEquals("Incoming call", call.title())
        assertEquals("messages", call.channelId)
        assertEquals(R.drawable.ic_notify, call.smallIcon.resId)
        // The public version is what a secure lock screen shows in place of the private content.
        assertEquals("Momentum Spaces", call.publicVersion.title())
        // An expired call posts nothing.
        SpacesNotifications.incomingCall(ShellStart.app, System.currentTimeMillis() - 1)
        // The expired call leaves the count at the single earlier banner.
        assertEquals(1, banners().size)
    }

    // The periodic notify check posts a new safety notice as a banner. Once quiet hours cover the
    // current time, a later run still marks the next notice seen but posts nothing.
    @Test // SYS-2
    fun theBackgroundCheckBannersNewNoticesButNotInQuietHours() {
        shell()
        compose.waitUntil(15_000) { TestWork.unique("spaces-notify").isNotEmpty() }
        val check = TestWork.unique("spaces-notify").single()
        // 15 × 60,000 = 900,000 ms, a quarter hour between runs.
        assertEquals(15 * 60_000L, check.periodicityInfo!!.repeatIntervalMillis)

        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        core.read { it.safety.send(it, asha, "Account check", "We looked at a report about your account.") }
        // The first run of a periodic job needs only its constraints met.
        TestWork.driver.setAllConstraintsMet(check.id)
        compose.waitUntil(15_000) { banners().any { it.text() == "Account check" } }
        assertEquals("Momentum Safety", banners().single().title())

        // Quiet hours from this hour for two hours, set on the settings page.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        shell()
        compose.openSettings()
        compose.waitForText("Personal controls")
        compose.onNodeWithText("Personal controls").performClick()
        compose.waitForText("Daily limit")
        flipSwitchBeside("Quiet hours")
        // The window runs from this hour for two hours, wrapping past midnight. At hour 23, from
        // is 1380 minutes and to is (25 % 24) × 60 = 60.
        val hour = LocalTime.now().hour
        val from = QuietHours.label(hour * 60)
        val to = QuietHours.label((hour + 2) % 24 * 60)
        compose.waitForText(from)
        compose.onAllNodesWithText(from).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodesWithText(to)[1].performSemanticsAction(SemanticsActions.OnClick)
        val time = ShellStart.prefs("momentum.time")
        // The wait keys on quiet-to, the last value the pickers set; quiet and quiet-from are then
        // checked directly.
        compose.waitUntil(5_000) { time.getInt("quiet-to", -1) == (hour + 2) % 24 * 60 }
        assertTrue(time.getBoolean("quiet", false))
        assertEquals(hour * 60, time.getInt("quiet-from", -1))

        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val second = core.read { it.safety.send(it, asha, "Second check", "Another look.") }
        // A periodic job that has already run waits out its interval, so the period delay must be
        // released as well as the constraints.
        TestWork.driver.setPeriodDelayMet(check.id)
        TestWork.driver.setAllConstraintsMet(check.id)
        // The run marks the notice seen, and posts nothing in quiet hours.
        compose.waitUntil(15_000) { second.id in ShellStart.prefs("momentum.notify").getStringSet("$asha:safety", emptySet())!! }
        // Still only the banner from the first run.
        assertEquals(1, banners().size)
        // At least one notices request per run reached Core.
        assertTrue(core.read { s -> s.requests.count { it.path == "/api/v2/safety/notices" && it.userId == asha } >= 2 })
    }

    // Turning off Messages and message previews in Settings › Notifications stops message banners.
    // Turning Messages back on brings banners again, but with generic text while previews stay
    // off.
    @Test // ST-15, SYS-2
    fun settingsNotificationsSilenceMessageBannersAndHideTheirText() {
        shell()
        compose.waitUntil(15_000) { TestWork.unique("spaces-notify").isNotEmpty() }
        val check = TestWork.unique("spaces-notify").single()
        val notify = ShellStart.prefs("momentum.notify")
        // User numbers, not ids, because messages are addressed by number.
        val (dev, me) = core.read { s -> listOf("VNW-3051-DM-2002", TestCore.ASHA).map { s.userByMomentumId(it)!!.number } }
        /** Dev writes [text] while Asha is away, and the next background check runs past it. */
        fun devWritesAndTheCheckRuns(text: String) {
            compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            // The message's stamp comes from the inbox clock and is returned as at, so the wait
            // below can tell when a run has read past it.
            val at = core.read { s -> s.inbox.stamp(s.now()).also { s.inbox.messages += Message(StandInState.newId(), StandInState.newId(), dev, me, "text", text, it) } }
            TestWork.driver.setPeriodDelayMet(check.id)
            TestWork.driver.setAllConstraintsMet(check.id)
            // The check moves the "$asha:msg" cursor forward to the newest message it handled;
            // reaching at shows this message was processed.
            compose.waitUntil(15_000) { notify.getLong("$asha:msg", 0) >= at }
        }
        // The first check only sets the message cursor.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // This first run has no earlier cursor to compare against.
        TestWork.driver.setAllConstraintsMet(check.id)
        compose.waitUntil(15_000) { notify.contains("$asha:msg") }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

        // Messages and message previews off in Settings › Notifications: Dev's message posts no banner.
        compose.openSettings()
        compose.waitForText("Notifications")
        compose.onNodeWithText("Notifications").performClick()
        compose.waitForText("Likes, replies and tags")
        flipSwitchBeside("Messages")
        flipSwitchBeside("Message previews")
        // Both keys default to true here, so a key that was never written does not pass the wait.
        compose.waitUntil(5_000) { !notify.getBoolean("on:messages", true) && !notify.getBoolean("previews", true) }
        devWritesAndTheCheckRuns("Running five minutes late")
        assertTrue(banners().isEmpty())

        // Messages on again: the banner says only "New message".
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        flipSwitchBeside("Messages")
        // The default is false, so only a written true passes.
        compose.waitUntil(5_000) { notify.getBoolean("on:messages", false) }
        devWritesAndTheCheckRuns("Saved you a seat")
        compose.waitUntil(15_000) { banners().isNotEmpty() }
        assertEquals("Dev Malhotra", banners().single().title())
        // With previews still off, the banner names the sender but hides the message.
        assertEquals("New message", banners().single().text())
        // At least one messages request per run after the cursor was set.
        assertTrue(core.read { s -> s.requests.count { it.path == "/api/messages" && it.userId == asha } >= 2 })
    }

    // Push registration needs a network and retries while no token can be had. Signing out cancels
    // it and drops the push marker and Asha's sessions.
    @Test // SYS-4
    fun signingInAsksForAPushRegistrationAndSigningOutDropsIt() {
        shell()
        compose.waitUntil(15_000) { TestWork.unique("spaces-push-register").isNotEmpty() }
        val register = TestWork.unique("spaces-push-register").single()
        assertEquals(androidx.work.NetworkType.CONNECTED, register.constraints.requiredNetworkType)
        // Run as WorkManager would: this build has no Firebase project, so no token is had and the
        // registration waits for a retry without reaching Core.
        TestWork.driver.setAllConstraintsMet(register.id)
        // One attempt, and back to ENQUEUED rather than failed, is how WorkManager shows a worker
        // that asked for a retry.
        compose.waitUntil(15_000) { TestWork.unique("spaces-push-register").single().runAttemptCount == 1 }
        assertEquals(WorkInfo.State.ENQUEUED, TestWork.unique("spaces-push-register").single().state)
        assertTrue(core.read { s -> s.requests.none { it.path == "/api/push/device" } })

        // Writes a ready marker so the sign-out below can be seen to remove it.
        ShellStart.prefs("momentum.push").edit().putString("ready", "binding").commit()
        compose.onNodeWithContentDescription("Inbox").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("You")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("You").performClick()
        compose.onNodeWithText("Sign out").performClick()
        // The first Sign out opens a confirmation; this one is the button inside that dialog.
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Sign in to Spaces")
        assertEquals(WorkInfo.State.CANCELLED, TestWork.unique("spaces-push-register").single().state)
        assertFalse(ShellStart.prefs("momentum.push").contains("ready"))
        assertTrue(core.read { it.sessionsOf(asha).isEmpty() })
    }

    // A push hint for Asha's session fetches the notice from Core and posts it. A probe is
    // acknowledged with this install's id, and a hint naming another binding is dropped.
    @Test // SYS-5
    fun aPushHintFetchesTheNoticeAndBannersItAndAProbeIsAcknowledged() {
        shell()
        val session = core.read { it.sessionsOf(asha).single() }
        val notice = core.read { it.push.notice(asha, "Northwind University", "Exam timetable is out") }
        val service = Robolectric.setupService(SpacesMessagingService::class.java)
        // The payload comes from Core, built for Asha's session, with a kind and an optional
        // event.
        fun deliver(kind: String, event: String? = null) = service.onMessageReceived(
            RemoteMessage.Builder("spaces@fcm.googleapis.com")
                .setData(core.read { it.push.message(it, BuildConfig.CORE_ORIGIN, session, kind, event) }).build(),
        )
        // Off screen, so the fetched notice posts as a banner.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

        deliver("notice", "notice:${notice.id}")
        // A notice hint enqueues unique work named from its kind and event.
        val hint = TestWork.unique("spaces-push-notice-notice:${notice.id}").single()
        TestWork.driver.setAllConstraintsMet(hint.id)
        compose.waitUntil(15_000) { banners().isNotEmpty() }
        val banner = banners().single()
        assertEquals("Northwind University", banner.title())
        assertEquals("Exam timetable is out", banner.text())
        assertEquals("campus-notices", banner.channelId)
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/push/notice/${notice.id}" && it.status == 200 } })

        val push = ShellStart.prefs("momentum.push")
        deliver("probe")
        // A probe enqueues work tagged with PushAckWorker's class name, not unique work, so it is
        // found by tag.
        val probe = WorkManager.getInstance(ShellStart.app).getWorkInfosByTag(PushAckWorker::class.java.name).get().single()
        TestWork.driver.setAllConstraintsMet(probe.id)
        // A completed acknowledgement writes the ready marker.
        compose.waitUntil(15_000) { push.contains("ready") }
        assertEquals(listOf(MomentumPush.installation(ShellStart.app)), core.read { s -> s.push.acks.map { it.first } })
        // A hint for another session's binding is dropped.
        service.onMessageReceived(RemoteMessage.Builder("spaces@fcm.googleapis.com").setData(
            mapOf("binding" to "0f0e0d0c-0b0a-3909-8807-060504030201", "expires" to "${System.currentTimeMillis() + 60_000}", "kind" to "general"),
        ).build())
        // No work under the name a general hint with no event would get.
        assertTrue(TestWork.unique("spaces-push-general-").isEmpty())
    }

    // The six-hourly update check posts a banner for a new Spaces build once, ignores builds of
    // another edition, and stays silent when a later run finds the same release.
    @Test // SYS-6
    fun theUpdateCheckAnnouncesANewReleaseOnce() {
        shell()
        compose.waitUntil(15_000) { TestWork.unique("spaces-update-check").isNotEmpty() }
        val check = TestWork.unique("spaces-update-check").single()
        // 6 × 3,600,000 = 21,600,000 ms between runs; the battery must not be low.
        assertEquals(6 * 3_600_000L, check.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(check.constraints.requiresBatteryNotLow())
        // The app's own check at sign-in found nothing; then Momentum publishes a build.
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.requests.any { it.path == "/api/v2/app/update" && it.status == 200 } } }
        // The returned release's id is matched against Core's reports below.
        val release = core.read { it.updates.publish("spaces", 13, "0.1.0-rebuild.13", "Faster chats") }
        // A build of the other edition isn't offered.
        core.read { it.updates.publish("next", 20, "0.2.0-next") }

        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        TestWork.driver.setAllConstraintsMet(check.id)
        compose.waitUntil(15_000) { banners().isNotEmpty() }
        val banner = banners().single()
        assertEquals("Update available", banner.title())
        assertEquals("Spaces 0.1.0-rebuild.13 is ready. Open Spaces to install it.", banner.text())
        assertEquals("app-updates", banner.channelId)
        // Core records that Asha was notified of this release.
        compose.waitUntil(15_000) { core.read { s -> s.updates.reports.any { it.releaseId == release.id && it.state == "notified" && it.userId == asha } } }

        // The next run six hours on finds the same release and stays quiet.
        val checks = core.read { s -> s.requests.count { it.path == "/api/v2/app/update" } }
        TestWork.driver.setPeriodDelayMet(check.id)
        TestWork.driver.setAllConstraintsMet(check.id)
        compose.waitUntil(15_000) { core.read { s -> s.requests.count { it.path == "/api/v2/app/update" } } > checks }
        // A periodic job goes back to ENQUEUED after each run, so this marks the run as finished.
        compose.waitUntil(15_000) { TestWork.unique("spaces-update-check").single().state == WorkInfo.State.ENQUEUED }
        assertEquals(1, banners().size)
        // The second run adds neither a banner nor a notified report.
        assertEquals(1, core.read { s -> s.updates.reports.count { it.state == "notified" } })
    }

    // The picture-in-picture actions skip the Watch player 10 seconds back or forward, and a
    // broadcast without a button name leaves it alone.
    @Test // SYS-8
    fun thePictureInPictureButtonsSteerTheWatchPlayer() {
        shell()
        compose.onNodeWithContentDescription("Mode switcher").performClick()
        compose.waitForText("Your Spaces")
        compose.onNodeWithText("Watch").performClick()
        compose.waitForText("Linked lists in ten minutes")
        compose.onAllNodesWithText("Linked lists in ten minutes").onFirst().performClick()
        compose.waitUntil(15_000) { Pip.control != null }
        // The same player the buttons steer, read from the activity's WatchViewModel.
        val player = ViewModelProvider(compose.activity)[WatchViewModel::class.java].longPlayer()!!
        // One receiver answers the buttons.
        assertEquals(1, shadowOf(compose.activity.application).registeredReceivers.count { it.intentFilter.hasAction(Pip.ACTION) })
        val buttons = Pip.params(compose.activity).actions
        assertEquals(listOf("Back 10 seconds", "Play", "Forward 10 seconds"), buttons.map { it.title.toString() })
        // Two forward presses from the start: 0 → 10,000 → 20,000 ms.
        buttons[2].actionIntent.send()
        compose.waitForIdle()
        buttons[2].actionIntent.send()
        compose.waitForIdle()
        assertEquals(20_000L, player.currentPosition)
        // One back press: 20,000 → 10,000 ms.
        buttons[0].actionIntent.send()
        compose.waitForIdle()
        assertEquals(10_000L, player.currentPosition)
        // A broadcast without a button name does nothing.
        compose.activity.sendBroadcast(Intent(Pip.ACTION).setPackage(compose.activity.packageName))
        compose.waitForIdle()
        assertEquals(10_000L, player.currentPosition)
    }
}

/** Jobs that start outside the launcher: a tapped banner, the widget, a file opened with Spaces and deep links. */
@RunWith(RobolectricTestRunner::class)
class SystemEntryJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        TestWork.start()
    }

    /**
     * Launches nothing. Each test starts its own activity through ActivityScenario or Robolectric,
     * and the rule finds whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After fun stopWork() = TestWork.stop()

    private val app get() = ShellStart.app
    private val asha get() = ShellStart.ashaId

    /**
     * Unlike until in other classes, this wait does not call waitForIdle between checks.
     */
    private fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
        waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A message banner's tap intent opens Dev's chat with its history and a text field, and the
     * pending route is consumed. An update banner opens About.
     */
    @Test // SYS-3
    fun tappingAMessageBannerOpensThatChat() {
        val dev = core.read { it.userByMomentumId("VNW-3051-DM-2002")!!.number }
        // The route "chat:<Dev's number>" is what the tap carries into MainActivity.
        SpacesNotifications.show(app, SpacesNotifications.MESSAGES, 2001, "Dev Malhotra", "Great, see you then.", "chat:$dev", forUser = asha)
        // savedIntent is the Intent held inside the banner's PendingIntent, launched directly
        // below.
        val tap = shadowOf(TestWork.tray.allNotifications.single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitFor("Hi Asha, did you get the slides for Thursday?")
            assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty())
            // Null once MainActivity has acted on the route.
            assertEquals(null, SpacesNotifications.route)
        }
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/messages" && it.userId == asha && it.status == 200 } })
        // An update banner opens About, where the update shows.
        SpacesNotifications.show(app, SpacesNotifications.UPDATES, 1, "Update available", "Spaces is ready.", "update")
        // Filtered by channel, since the message banner is still posted.
        val update = shadowOf(TestWork.tray.allNotifications.single { it.channelId == "app-updates" }.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(update).use {
            compose.waitFor("Momentum device ID")
            compose.waitFor("Updates")
        }
    }

    /**
     * The app publishes Asha's unread chat count to the widget's prefs. Configuring the widget
     * saves four modes, badges only the Chats tile, and a tile tap opens MainActivity in that
     * mode.
     */
    @Test // SYS-7
    fun theModesWidgetIsPickedShowsUnreadChatsAndATileOpensItsMode() {
        // Signed in, the app publishes the unread counts: Dev's and Mira's chats.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Inbox")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Inbox").performClick()
            compose.waitFor("Great, see you then.")
            // The count reaches 2, one for Dev's chat and one for Mira's.
            compose.waitUntil(15_000) { compose.waitForIdle(); ShellStart.prefs("momentum-modes-widget").getInt("chats:$asha", -1) == 2 }
        }
        // The widget is placed on the home screen, then picked.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Makes each update rebuild the views, so getViewFor reflects the latest RemoteViews.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(ModesWidgetProvider::class.java, R.layout.widget_modes)
        // The config activity and provider can look this widget's provider up by its id.
        widgets.putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, ModesWidgetProvider::class.java) })
        val configure = Intent(app, ModesWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ActivityScenario.launchActivityForResult<ModesWidgetConfigActivity>(configure).use { scenario ->
            compose.waitFor("Modes widget")
            compose.onNodeWithText("Flow").performClick()
            compose.onNodeWithText("Pulse").performClick()
            compose.onNodeWithText("Save").performClick()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        // The saved choice, in tile order, after Flow and Pulse were clicked.
        assertEquals(listOf("chats", "feed", "watch", "pulse"), ModesWidget.chosen(app, id))
        val tiles = mutableListOf<View>()
        // Depth-first walk that collects every widget_tile view in layout order, so tiles[i]
        // matches the chosen list.
        fun collect(v: View) {
            if (v.id == R.id.widget_tile) tiles += v
            if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(widgets.getViewFor(id))
        val labels = tiles.map { it.findViewById<TextView>(R.id.widget_label)!!.text.toString() }
        assertEquals(listOf("Chats", "Feed", "Watch", "Pulse"), labels)
        val badge = tiles[0].findViewById<TextView>(R.id.widget_badge)!!
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("2", badge.text.toString())
        // Watch has no unread count, so its badge is hidden.
        assertEquals(View.GONE, tiles[2].findViewById<TextView>(R.id.widget_badge)!!.visibility)

        tiles[2].performClick()
        // The tile's click starts MainActivity through the application, so the intent is read from
        // its shadow.
        val open = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals("watch", ModesWidget.modeFrom(open))
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes()
                    .any { n -> n.config.getOrNull(SemanticsProperties.StateDescription) == "Watch mode" }
            }
        }
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/conversations" && it.userId == asha } })
    }

    /**
     * A shared text file resolves to OpenFileActivity, which finishes at once and hands it to
     * MainActivity, where Tools opens it as a doc named without its extension. An old .doc opened
     * by VIEW gets a hint instead.
     */
    @Test // SYS-9
    fun aFileOpenedWithSpacesLandsInTools() {
        val file = File(app.cacheDir, "Reading list.txt").apply { writeText("Chapter one\nChapter two") }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        assertEquals(OpenFileActivity::class.java.name, app.packageManager.resolveActivity(share, 0)!!.activityInfo.name)
        val opener = Robolectric.buildActivity(OpenFileActivity::class.java, share).create().get()
        // Finishing in onCreate means OpenFileActivity shows nothing itself.
        assertTrue(opener.isFinishing)
        val handed = shadowOf(opener).nextStartedActivity
        assertEquals(MainActivity::class.java.name, handed.component!!.className)
        ActivityScenario.launch<MainActivity>(handed).use { scenario ->
            compose.waitFor("Reading list", substring = true)
            scenario.onActivity {
                val tools = ViewModelProvider(it)[ToolsViewModel::class.java]
                assertEquals("doc", tools.screen)
                assertEquals("Reading list", tools.docName)
            }
        }
        // An old Word file is turned away with a hint.
        val old = File(app.cacheDir, "Minutes.doc").apply { writeText("minutes") }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(old))).use {
            compose.waitFor("Older Word and Excel files", substring = true)
        }
    }

    /**
     * A board link and an activation link each resolve to their own activity. An activation link
     * only brings Spaces up, and an approval extra without a code opens the approval screen with a
     * hint.
     */
    @Test // SYS-10
    fun deepLinksReachTheirScreensAndActivationLinksStayHeldBack() {
        // Resolves as a browser would, by requiring the BROWSABLE category; null when nothing
        // handles the link.
        fun handler(link: String) = app.packageManager.resolveActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), 0,
        )?.activityInfo?.name
        assertEquals(ClassroomActivity::class.java.name, handler("momentum://board/ABCD-1234"))
        val activation = "https://id.service.example/activate#code=ABCD-EFGH-JKMN"
        assertEquals(ActivateLinkActivity::class.java.name, handler(activation))
        // An activation link brings Spaces up; activation itself is held back in this edition.
        val link = Robolectric.buildActivity(ActivateLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(activation))).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(link).nextStartedActivity.component!!.className)
        // Nothing is kept for activation to act on later.
        assertEquals(null, ActivationLinks.pending)
        // A sign-in approval link without a code opens the approval with a hint.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra(MainActivity.APPROVE, "hello")).use {
            compose.waitFor("Approve a website sign-in")
            compose.waitFor("That link doesn't hold a Momentum sign-in code. Type the code shown on the website.")
        }
    }
}
