/*
 * Robolectric UI tests that drive MainActivity's My Uni mode through Compose semantics. Two
 * shadows replace androidx.webkit's feature check and message-listener registration, so the app
 * builds its WebView host and the test captures each listener it registers. The page helper takes
 * the newest captured listener and feeds it JSON as if from the education origin, and PageReplies
 * records what the app posts back. Each test calls signedIn, which resets TestCore, prepares
 * ShellStart and clears the shadows' lists, then seeds TestCore.standIn's data, launches, opens My
 * Uni and asserts on screen text, stored data and recorded requests. A test that switches user
 * copies its data out first, because signedIn rebuilds the whole state.
 */
package app.momentum.spaces

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.momentum.stubs.StandInState
import app.momentum.stubs.UniAssignment
import app.momentum.stubs.UniLecture
import app.momentum.stubs.UniSlot
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The WebView here runs no JavaScript and has no androidx.webkit runtime: these stand for it, so
 * My Uni's host is built as on a phone and the test posts what its page would on "MomentumHost".
 */
@Implements(value = WebViewFeature::class, isInAndroidSdk = false)
class ShadowPageFeatures {
    companion object {
        /**
         * Answers true for every feature name, so the app always takes the path for a WebView
         * runtime that supports everything it checks.
         */
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean = true
    }
}

@Implements(value = WebViewCompat::class, isInAndroidSdk = false)
class ShadowPageChannel {
    companion object {
        /**
         * Listeners collect across views in registration order, so last() is the newest page and
         * size counts the views built since the last clear. The list is static, so signedIn
         * empties it before each launch.
         */
        val listeners = mutableListOf<Pair<WebView, WebViewCompat.WebMessageListener>>()
        /**
         * Document-start scripts are kept in the order they were added; tests read last() to see
         * what the newest page was handed at start.
         */
        val scripts = mutableListOf<String>()

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            // The listener name and origin set are dropped, so no origin filtering happens here:
            // the app's own listener sees whatever origin page() passes it.
            listeners += view to listener
        }

        @JvmStatic @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, origins: Set<String>): ScriptHandler? {
            scripts += script
            // Only records the script and returns no ScriptHandler.
            return null
        }
    }
}

/** What the app posts back to the page. */
class PageReplies : JavaScriptReplyProxy() {
    /**
     * Replies are appended in order; tests wait for the list to be non-empty and then parse last()
     * as JSON.
     */
    val sent = mutableListOf<String>()
    override fun postMessage(message: String) { sent += message }
    /**
     * Binary replies are discarded; only text replies are checked.
     */
    override fun postMessage(message: ByteArray) {}
}

/** My Uni's jobs from MainActivity: the web host, the ID card and Spaces' own academic screens. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.webkit"], shadows = [ShadowPageFeatures::class, ShadowPageChannel::class])
class UniJobsTest {
    /**
     * An empty rule is used because each test launches MainActivity itself with ActivityScenario,
     * and some tests launch it twice as different users.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Re-read on every access rather than cached in a field.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new test instance for each test, so this list starts empty every time.
     */
    private val replies = PageReplies()

    /**
     * Looks the account up in the current TestCore.standIn state; the !! throws if that state has
     * no such user.
     */
    private fun idOf(momentumId: String) = TestCore.standIn.read { it.userByMomentumId(momentumId)!!.id }

    /** A phone where [momentumId] is signed in, has done the welcome and allows notifications. */
    private fun signedIn(momentumId: String): String {
        // The reset comes first because everything after it, ShellStart, the welcome flag and
        // idOf, must see the new state. Data seeded before this call is gone afterwards.
        TestCore.fresh(signedInAs = momentumId)
        ShellStart.prepare()
        val id = idOf(momentumId)
        InterestPrefs.finishWelcome(app, id)
        // The app is given notification permission up front so no permission request interrupts
        // the flow.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Clearing here means listeners.last() and size refer only to views built after this
        // sign-in.
        ShadowPageChannel.listeners.clear()
        ShadowPageChannel.scripts.clear()
        return id
    }

    /**
     * Callers wrap the scenario in use, which closes the activity at the end of the block.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * ModeAccess.minor is process-wide, so it is put back to false after every test, whatever the
     * test set it to.
     */
    @After fun forgetTheMinor() { ModeAccess.minor = false }

    /**
     * Matches descriptions by substring and checks once, with no waiting; true when at least one
     * node matches.
     */
    private fun described(desc: String) =
        compose.onAllNodes(hasContentDescription(desc, substring = true)).fetchSemanticsNodes().isNotEmpty()


    /** Posts [message] as the My Uni page would. */
    private fun page(message: JSONObject) {
        // Throws NoSuchElementException if no page has registered yet, so it must follow
        // openMyUni.
        val (view, listener) = ShadowPageChannel.listeners.last()
        // The listener is invoked on the UI thread, where the app's WebView callbacks run.
        compose.runOnUiThread {
            // Every message claims the education origin and the main frame, and replies go to the
            // shared PageReplies.
            listener.onPostMessage(view, WebMessageCompat(message.toString()), Uri.parse(BuildConfig.EDUCATION_ORIGIN), true, replies)
        }
        // Waiting for idle lets Compose settle on the message's effect before the caller asserts.
        compose.waitForIdle()
    }

    /**
     * Sends an "open" message, for example type open, screen timetable, role student.
     */
    private fun open(screen: String, role: String) =
        page(JSONObject().put("type", "open").put("screen", screen).put("role", role))

    /**
     * Reads the switcher node's StateDescription; fetchSemanticsNode fails unless exactly one node
     * has this description.
     */
    private val dotState get() = compose.onNodeWithContentDescription("Mode switcher").fetchSemanticsNode().config[SemanticsProperties.StateDescription]

    @Test // UNI-1
    fun myUniLoadsTheCampusPageAndDoesWhatItsPageAsks() {
        val asha = signedIn(TestCore.ASHA)
        launch().use {
            compose.openMyUni()
            val view = ShadowPageChannel.listeners.last().first
            // The view that registered last is the campus page, and the shadow reports the URL it
            // last loaded.
            assertEquals("https://education.service.example/my-uni-app/campus/index.html", shadowOf(view).lastLoadedUrl)
            // The document-start script must carry the signed-in user's id under "account"; the
            // script itself is the failure message.
            assertTrue(ShadowPageChannel.scripts.last(), ShadowPageChannel.scripts.last().contains("\"account\":\"$asha\""))
            // The hub handoff has no supplier in this build: the page is told so.
            page(JSONObject().put("type", "handoff"))
            // The handoff reply may arrive later than idle, so the test polls for it.
            compose.waitUntil(15_000) { replies.sent.isNotEmpty() }
            assertEquals("handoff", JSONObject(replies.sent.last()).getString("type"))
            // isNull is true both for a JSON null and for a missing "code" key.
            assertTrue(JSONObject(replies.sent.last()).isNull("code"))
            // A step by anything but one Space is ignored; "spaces" opens Your Spaces.
            page(JSONObject().put("type", "step").put("by", 3))
            // The switcher still reports My Uni, which shows the step by 3 changed nothing.
            assertEquals("My Uni mode", dotState)
            page(JSONObject().put("type", "spaces"))
            compose.waitForText("Your Spaces")
            compose.onNodeWithText("My Uni").performClick()
            // Picking My Uni again from Your Spaces closes that screen and returns to the mode.
            compose.waitUntil(15_000) { !compose.shows("Your Spaces") }
            page(JSONObject().put("type", "step").put("by", 1))
            // A step by one moves the switcher off My Uni; the saved last mode must be the one
            // neighbourMode gives for "my-uni" and 1.
            compose.waitUntil(15_000) { dotState != "My Uni mode" }
            assertEquals(neighbourMode("my-uni", 1), SwitcherSettings(app).lastMode)
        }
    }

    @Test // UNI-3
    fun theIdCardShowsFlipsSharesAndSavesTheServersCard() {
        val mira = signedIn(TestCore.MIRA)
        // The user record is changed in place before launch, so the app reads minorLock as true
        // from the start.
        TestCore.standIn.read { it.userByMomentumId(TestCore.MIRA)!!.minorLock = true }
        launch().use {
            compose.waitForText("My Momentum ID")
            compose.onNodeWithText("My Momentum ID").performClick()
            // Polls the content description because the card's drawing is what signals that it has
            // loaded.
            compose.waitUntil(15_000) { described("Momentum ID card for Mira Joshi") }
            compose.waitForText("Up to date. The QR code changes every day.")
            // The issued card is found in uni.cards under the user's id.
            val issue = TestCore.standIn.read { it.uni.cards[mira] }
            assertNotNull(issue)
            // The card kept on the phone (written after it shows) is the one the stand-in issued, with its verify link.
            compose.waitUntil(15_000) { compose.waitForIdle(); IdCardStore.read(app, mira).first != null }
            val (saved, _) = IdCardStore.read(app, mira)
            // The saved verify URL must end with the issued card's id, which proves the phone kept
            // the server's card.
            assertEquals("https://id.service.example/verify/${issue!!.id}", saved!!.verifyUrl)
            assertEquals(TestCore.MIRA, saved.momentumId)
            // The back carries the QR to verify it.
            compose.onNodeWithContentDescription("Momentum ID card for Mira Joshi", substring = true).performClick()
            compose.waitUntil(15_000) { described("Back of the card") }
            // The label includes its two leading spaces and must match exactly.
            compose.onNodeWithText("  Share").performClick()
            // nextStartedActivity removes the intent from the queue, so it can be read only once.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The typed getParcelableExtra overload used here is the API 33 one.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("image/png", send.type)
            // The phone's media store is the test's: it takes the first picture inserted.
            val picture = java.io.ByteArrayOutputStream()
            var resolver: android.content.ContentResolver? = null
            // The resolver is captured from the running activity so the shadow below is the one
            // the app writes through.
            it.onActivity { a -> resolver = a.contentResolver }
            // The supplied stream is tied to the images URI with id 1, the first row inserted, so
            // the saved PNG bytes land in picture.
            shadowOf(resolver).registerOutputStreamSupplier(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")) { picture }
            compose.onNodeWithText("  Save image").performClick()
            compose.waitForText("Saved to Pictures › Momentum")
            // The last insert's RELATIVE_PATH shows the image went under Pictures/Momentum.
            assertEquals("Pictures/Momentum", shadowOf(resolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            // A non-empty stream shows the image bytes were actually written.
            assertTrue(picture.size() > 0)
        }
    }

    @Test // UNI-7
    fun theTimetableShowsTheWeekADayNowAndALeadsClassFilter() {
        val asha = signedIn(TestCore.ASHA)
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday.
        val today = LocalDate.now().dayOfWeek.value
        // Picks a weekday other than today: Wednesday (3) when today is Monday, otherwise Monday
        // (1). On a Thursday (4), for example, other is 1.
        val other = if (today == 1) 3 else 1
        TestCore.standIn.read { s ->
            // Today holds one seminar that ended a minute after midnight.
            s.uni.slots.removeAll { it.day == today }
            val cls = s.classes.values.first { it.name.startsWith("Linear") }
            // The slot runs from 00:00 to 00:01, so by the time the test runs it has already
            // ended.
            s.uni.slots += UniSlot(StandInState.newId(), cls.orgId, cls.id, cls.teachers.first(), today, "00:00", "00:01", "Early seminar", "Hall 1")
        }
        launch().use {
            compose.openMyUni()
            // A role the page offers that Asha doesn't hold is refused.
            open("timetable", "teacher")
            // Asking for a role the user does not hold brings up this refusal instead of the
            // timetable.
            compose.waitForText("Choose a role you have in My Uni first.")
            compose.onNodeWithContentDescription("Back").performClick()
            // Back closes the refusal, so the next open starts from My Uni.
            compose.waitUntil(15_000) { !compose.shows("Timetable") }
            open("timetable", "student")
            compose.waitForText("Northwind University · Your classes")
            // Today: the seminar is done and the day's classes are over.
            compose.waitForText("Early seminar")
            assertTrue(compose.shows("Done") && compose.shows("Now · classes are over for today"))
            // Another day, with its teacher looked up by profile.
            compose.onNodeWithContentDescription(DAY_NAMES[other]).performClick()
            compose.waitForText("Data Structures")
            compose.waitForText("Dev Malhotra", substring = true)
            // The week: every class of both of Asha's courses.
            compose.onNodeWithText("Week").performClick()
            compose.waitForText("Linear Algebra", substring = true)
            assertTrue(compose.shows("Data Structures", substring = true))
        }
        // The request log must hold a successful schedules fetch made by this user.
        assertTrue(TestCore.standIn.read { s ->
            s.requests.any { it.path.endsWith("/academic/schedules") && it.userId == asha && it.status == 200 }
        })
        // A lead (Dev as admin) narrows the university's week to one class.
        signedIn(DEV)
        launch().use {
            compose.openMyUni()
            open("timetable", "admin")
            compose.waitForText("All classes")
            compose.onNodeWithText("Week").performClick()
            compose.waitForText("Data Structures lab", substring = true)
            // Several nodes carry this text, so the first one is tapped to set the class filter.
            compose.onAllNodesWithText("Linear Algebra (MA-104)")[0].performClick()
            // The lab disappearing shows the week is now limited to the chosen class.
            compose.waitUntil(15_000) { !compose.shows("Data Structures lab", substring = true) }
            assertTrue(compose.shows("Linear Algebra", substring = true))
        }
    }

    @Test // UNI-9
    fun courseworkIsHandedInMarkedInTheGradeBookAndSharedAsReports() {
        val asha = signedIn(TestCore.ASHA)
        TestCore.standIn.read { s ->
            val ds = s.classes.values.first { it.name.startsWith("Data") }.id
            // Due three days out, the worksheet counts as upcoming work.
            val due = LocalDate.now().plusDays(3).toString()
            s.uni.assignments += UniAssignment(StandInState.newId(), ds, "homework", "Linked lists worksheet", "Questions 1 to 5.", due)
            s.uni.assignments += UniAssignment(StandInState.newId(), ds, "essay", "Sorting essay", "Compare two sorts.", LocalDate.now().plusDays(7).toString())
        }
        launch().use {
            compose.openMyUni()
            open("coursework", "student")
            compose.waitForText("My work")
            compose.waitForText("Sorting essay")
            compose.onNodeWithText("Linked lists worksheet").performClick()
            // Nothing written: there's nothing to hand in.
            compose.onNodeWithText("Hand in").assertIsNotEnabled()
            compose.onNodeWithText("Link or text").performTextInput("https://example.org/lists.pdf")
            compose.onNodeWithText("Hand in").performScrollTo().performClick()
            compose.waitForText("Handed in: Linked lists worksheet.")
        }
        // single() fails unless exactly one submission was recorded.
        val handedIn = TestCore.standIn.read { s -> s.uni.submissions.single() }
        assertEquals(asha, handedIn.studentId)
        // A link was entered, so the submission is stored as type "url" with the link as its
        // content; comparing pairs checks both at once.
        assertEquals("url" to "https://example.org/lists.pdf", handedIn.type to handedIn.content)
        // Dev marks it as its teacher (signing him in starts the stand-in afresh, so the work comes along).
        val set = TestCore.standIn.read { s -> s.uni.assignments.toList() }
        signedIn(DEV)
        TestCore.standIn.read { s -> s.uni.assignments += set; s.uni.submissions += handedIn }
        launch().use {
            compose.openMyUni()
            open("coursework", "teacher")
            compose.waitForText("Marking")
            compose.waitForText("Linked lists worksheet")
            compose.onNodeWithText("Linked lists worksheet").performClick()
            compose.waitForText("Asha Verma")
            // Sending it back needs a word on what to change.
            compose.onNodeWithText("Ask for changes").performScrollTo().performClick()
            // Asking for changes with no feedback written only brings up this prompt and saves
            // nothing.
            compose.waitForText("Say what to change, so the student knows.")
            compose.onNodeWithText("Grade").performScrollTo().performTextInput("A")
            compose.onNodeWithText("Marked").performScrollTo().performClick()
            compose.waitForText("Marked Asha Verma: A.")
            compose.onNodeWithText("Grade book").performClick()
            compose.waitForText("A")
            compose.onNodeWithText("Report cards (PDF)").performClick()
            // The report cards are drawn with PdfDocument, which doesn't run here: the test sees the
            // register fetched for them.
            compose.waitUntil(15_000) {
                TestCore.standIn.read { st -> st.requests.any { r -> r.path.endsWith("/attendance") && r.method == "GET" && r.status == 200 } }
            }
        }
        TestCore.standIn.read { s ->
            val marked = s.uni.submissions.single()
            // The submission in the current state must have moved to accepted with grade A.
            assertEquals("accepted" to "A", marked.state to marked.grade)
        }
    }

    @Test // UNI-10
    fun aTeacherTakesTheRegisterAndAStudentSeesTheirSummary() {
        signedIn(DEV)
        val today = LocalDate.now().toString()
        TestCore.standIn.read { s ->
            val ds = s.classes.values.first { it.name.startsWith("Data") }.id
            // Attendance is keyed by (class id, student id, ISO date) and maps to a status;
            // seeding "late" gives the register a saved mark to load.
            s.uni.attendance[Triple(ds, idOf(TestCore.ASHA), today)] = "late"
        }
        launch().use {
            compose.openMyUni()
            open("attendance", "teacher")
            compose.waitForText("Register")
            // Each student shows with their roll number (from the class's marks).
            compose.waitForText("NWU-21-002 · Mira Joshi")
            assertTrue(compose.shows("NWU-21-001 · Asha Verma"))
            // The day's saved mark (Asha came late) has loaded into the register.
            compose.waitForText("Late", substring = true)
            // A tap steps a student from present to absent.
            compose.onNodeWithText("NWU-21-002 · Mira Joshi").performClick()
            compose.waitForText("Absent", substring = true)
            compose.onNodeWithText("Save").performClick()
            // The save covers both students, one of whom is absent.
            compose.waitForText("Saved for 2 students · 1 absent.")
            // Saving the same register again sends nothing.
            compose.onNodeWithText("Save").performClick()
            // A second save with nothing changed sends nothing and reports this for today's date.
            compose.waitForText("Nothing changed for $today.")
        }
        val (ashaId, miraId) = idOf(TestCore.ASHA) to idOf(TestCore.MIRA)
        val marks = TestCore.standIn.read { s -> s.uni.attendance.toMap() }
        // Keeps only today's keys and reduces each key to its student id, so the map must be the
        // late mark and the new absence.
        assertEquals(mapOf(ashaId to "late", miraId to "absent"), marks.filterKeys { it.third == today }.mapKeys { it.key.second })
        // Asha's own summary, from the register Dev took.
        signedIn(TestCore.ASHA)
        // The saved register is copied into the rebuilt state, so the student's summary reads the
        // marks taken as DEV.
        TestCore.standIn.read { s -> s.uni.attendance.putAll(marks) }
        launch().use {
            compose.openMyUni()
            open("attendance", "student")
            compose.waitForText("My attendance")
            // The seeded late mark is the only mark for Data Structures, and its summary shows
            // 100%.
            compose.waitUntil(15_000) { described("Data Structures (CS-201): 100% attendance") }
            assertTrue(described("Linear Algebra (MA-104): no classes marked yet"))
            assertTrue(compose.shows("1 attended · 0 absent · 1 late"))
        }
    }

    /** Asks for the lectures from the My Uni page as [role] and starts the activity the app asked for. */
    private fun lecturesFromMyUni(role: String): ActivityScenario<LecturesActivity> {
        // The MainActivity scenario closes once the lectures request is seen; the lectures
        // activity is launched separately below.
        launch().use {
            compose.openMyUni()
            open("lectures", role)
            // peek leaves the intent queued, so nextStartedActivity can take it next.
            compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LecturesActivity::class.java.name, intent.component!!.className)
        assertEquals(role, intent.getStringExtra(LecturesActivity.ROLE))
        // The returned scenario is started from the app's own intent; the caller is responsible
        // for closing it.
        return ActivityScenario.launch(intent)
    }

    @Test // UNI-5
    fun aTeacherEditsAndPublishesALectureAndAStudentAsksAboutIt() {
        signedIn(DEV)
        // The draft object returned here is the same one placed in the state, so later assertions
        // read edits the app made to it through the server.
        val lecture = TestCore.standIn.read { s ->
            val ds = s.classes.values.first { it.name.startsWith("Data") }
            UniLecture(StandInState.newId(), ds.id, ds.teachers.first(), "draft", "Lecture 4", "Data Structures", listOf("trees"), "", LocalDate.now().toString())
                .also { s.uni.lectures += it; s.uni.lectures += UniLecture(StandInState.newId(), ds.id, ds.teachers.first(), "published", "Lecture 3", "Data Structures", emptyList(), "", LocalDate.now().minusDays(2).toString(), s.now()) }
        }
        lecturesFromMyUni("teacher").use {
            compose.waitForText("Lecture 3")
            compose.onNodeWithText("Lecture 4", substring = true).performClick()
            compose.waitForText("Publish")
            compose.onNodeWithText("Title").performTextClearance()
            compose.onNodeWithText("Title").performTextInput("Trees and heaps")
            compose.onNodeWithText("Publish").performScrollTo().performClick()
            // The notice reports how many students were told when the lecture was published.
            compose.waitForText("Published. 2 students were told.")
        }
        TestCore.standIn.read { s ->
            assertEquals("published" to "Trees and heaps", lecture.state to lecture.title)
            assertTrue(s.uni.lectures.contains(lecture))
        }
        // The lectures are copied before signing in as ASHA rebuilds the state, then added back.
        val lectures = TestCore.standIn.read { s -> s.uni.lectures.toList() }
        signedIn(TestCore.ASHA)
        TestCore.standIn.read { s -> s.uni.lectures += lectures }
        lecturesFromMyUni("student").use {
            compose.waitForText("Trees and heaps")
            compose.onNodeWithText("Trees and heaps").performClick()
            compose.waitForText("Send question")
            // Send question stays disabled while the question box is empty.
            compose.onNodeWithText("Send question").performScrollTo().assertIsNotEnabled()
            compose.onNodeWithText("Ask your teacher").performScrollTo().performTextInput("Is a heap always a complete tree?")
            compose.onNodeWithText("Send question").performScrollTo().performClick()
            compose.waitForText("Is a heap always a complete tree?")
        }
        // The question is attached to the same lecture object that was seeded, with the student as
        // asker.
        assertEquals(listOf("Is a heap always a complete tree?"), lecture.questions.map { it.body })
        assertEquals(idOf(TestCore.ASHA), lecture.questions.single().askerId)
    }

    @Test // UNI-8
    fun todayShowsATeacherTheRegistersTakenAndALeadCoversAnAbsentTeachersLesson() {
        val dev = signedIn(DEV)
        val today = LocalDate.now()
        val kabir = idOf(TestCore.KABIR)
        TestCore.standIn.read { s ->
            val data = s.classes.values.first { it.name.startsWith("Data") }
            val linear = s.classes.values.first { it.name.startsWith("Linear") }
            // Today's default slots are removed so that only the two seeded ones appear.
            s.uni.slots.removeAll { it.day == today.dayOfWeek.value }
            // A lab already over (its register taken) and a lecture still to come; Dev is away today, Kabir teaches too.
            s.uni.slots += UniSlot(StandInState.newId(), data.orgId, data.id, dev, today.dayOfWeek.value, "00:00", "00:01", "Sorting lab", "Lab 1")
            // 23:58 to 23:59 is still to come for any run before 23:58, so it is the lesson that
            // needs cover.
            s.uni.slots += UniSlot(StandInState.newId(), linear.orgId, linear.id, dev, today.dayOfWeek.value, "23:58", "23:59", "Eigenvalues", "Hall 3")
            s.uni.attendance[Triple(data.id, idOf(TestCore.ASHA), today.toString())] = "present"
            // Giving KABIR the teacher role in the organization makes him a possible cover.
            s.organizations.getValue(data.orgId).roles[kabir] = mutableListOf("teacher")
            // Presence is keyed by (organization id, user id, ISO date).
            s.uni.presence[Triple(data.orgId, dev, today.toString())] = "absent"
            // Kabir is in for the afternoon only, so he is free for the evening lecture.
            s.uni.presence[Triple(data.orgId, kabir, today.toString())] = "half_day"
        }
        launch().use {
            compose.openMyUni()
            open("today", "teacher")
            compose.waitForText("Sorting lab", substring = true)
            compose.waitForText("Data Structures (CS-201) · Register taken")
            open("today", "admin")
            compose.waitForText("Dev Malhotra is away", substring = true)
            // The last scrollable node belongs to the screen drawn last, which holds the cover
            // choices.
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Kabir Sethi covers it"))
            compose.onNodeWithText("Kabir Sethi covers it").performClick()
            compose.waitForText("Posted to Linear Algebra (MA-104): Kabir Sethi covers it.")
            // The posted notice joins the list above the cover.
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Covered by Kabir Sethi"))
            // Tomorrow and back: the cover is still there.
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(0)
            // Requiring a click action picks the Tomorrow button rather than any plain text that
            // reads Tomorrow.
            compose.onNode(hasText("Tomorrow") and hasClickAction()).performClick()
            // Tomorrow has no cover, so the notice's absence confirms the day changed.
            compose.waitUntil(15_000) { !compose.shows("Covered by Kabir Sethi") }
            compose.onNode(hasText("Today") and hasClickAction()).performClick()
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Covered by Kabir Sethi"))
        }
        val posted = TestCore.standIn.read { s -> s.uni.notices.single() }
        // The title uses today's date and the lesson's 23:58 start.
        assertEquals("Cover on $today at 23:58: Linear Algebra (MA-104)", posted.title)
        assertTrue(posted.content, posted.content.endsWith("will be taken by Kabir Sethi (Dev Malhotra is away)."))
    }

    private companion object {
        /**
         * The Momentum id of the account that teaches and leads in these tests.
         */
        const val DEV = "VNW-3051-DM-2002"
        /**
         * Index 0 is blank so that DayOfWeek.value (1 to 7) indexes the names directly.
         */
        val DAY_NAMES = listOf("", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    }
}

/** The my-uni mode from Your Spaces, until its page's channel is open. */
internal fun ComposeTestRule.openMyUni() {
    // Waits for the switcher, then idle, opens Your Spaces, picks My Uni and returns once any page
    // listener is registered. Because the check is only for a non-empty list, a listener left over
    // from an earlier page would also satisfy it.
    waitUntil(15_000) { onAllNodes(hasContentDescription("Mode switcher", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
    onNodeWithContentDescription("Mode switcher").performClick()
    waitUntil(15_000) { onAllNodes(hasText("Your Spaces")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("My Uni").performClick()
    waitUntil(15_000) { ShadowPageChannel.listeners.isNotEmpty() }
}
