package app.momentum.spaces

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.momentum.stubs.SchoolClass
import app.momentum.stubs.StandInState
import app.momentum.stubs.UniBoard
import app.momentum.stubs.UniCourse
import app.momentum.stubs.UniGrading
import app.momentum.stubs.UniMark
import app.momentum.stubs.UniRecord
import app.momentum.stubs.UniResult
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.momentum.stubs.UniSlot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.webkit.WebMessageCompat
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * My Uni's staff jobs: the classroom board, records and results, the timetable builder and exam seating. Their PDFs
 * (joining codes, grade sheet, seating plan) are drawn with PdfDocument, whose native writer isn't here: without
 * [ShadowTestPdfDocument] startPage fails and the app says "Couldn't make the PDF."
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.webkit"], shadows = [ShadowPageFeatures::class, ShadowPageChannel::class, ShadowTestPdfDocument::class])
class UniStaffJobsTest {
    /**
     * The rule starts no activity, because each test launches its own through ActivityScenario and
     * wraps it in use so it closes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so each access asks ApplicationProvider for the
     * application of the test that is running.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun signedIn(momentumId: String): String {
        TestCore.fresh(signedInAs = momentumId)
        ShellStart.prepare()
        ShadowPageChannel.listeners.clear()
        ShadowPageChannel.scripts.clear()
        return TestCore.standIn.read { it.userByMomentumId(momentumId)!!.id }.also { InterestPrefs.finishWelcome(app, it) }
    }

    /**
     * Collects matching nodes instead of asserting on one, so it answers false rather than failing
     * when no content description contains desc.
     */
    private fun described(desc: String) =
        compose.onAllNodes(hasContentDescription(desc, substring = true)).fetchSemanticsNodes().isNotEmpty()


    /** Opens [screen] as [role], as the My Uni page's buttons do. */
    private fun open(screen: String, role: String) {
        // The most recently registered listener belongs to the page launched after signedIn
        // cleared the list; last() throws if no page has registered yet.
        val (view, listener) = ShadowPageChannel.listeners.last()
        // The message is JSON such as {"type":"open","screen":"seating","role":"teacher"}.
        val message = JSONObject().put("type", "open").put("screen", screen).put("role", role)
        // The listener is called on the UI thread, and the origin is the education origin, because
        // that is where the My Uni page's own posts come from.
        compose.runOnUiThread {
            listener.onPostMessage(view, WebMessageCompat(message.toString()), Uri.parse(BuildConfig.EDUCATION_ORIGIN), true, PageReplies())
        }
        // Waits for the opened screen to settle so the caller's next lookup sees it.
        compose.waitForIdle()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /** The board's link as a phone's camera or browser hands it on. */
    private fun board(code: String) = ActivityScenario.launch<ClassroomActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse("momentum://board/$code")).setPackage(app.packageName),
    )

    /**
     * The board code is entered through the deep link, so both the short-code refusal and the real
     * session go through ClassroomActivity.
     */
    @Test // UNI-6
    fun aTeacherApprovesABoardTeachesLiveRecordsAndEndsTheClass() {
        val dev = signedIn(DEV)
        // Seeds a board whose code has six characters, the length the app asks for.
        TestCore.standIn.read { s -> s.uni.boards += UniBoard("K7QM4X", "Room B-12 board") }
        // A code too short for a board is refused before anything is asked.
        board("K7Q").use {
            compose.waitForText("Type the 6-letter code shown on the board.")
        }
        assertFalse(TestCore.standIn.read { s -> s.requests.any { it.path.endsWith("/board/look") } })
        board("K7QM4X").use {
            compose.waitForText("Board Room B-12 board")
            // Dev teaches both classes: he picks the one he's teaching now.
            compose.waitForText("Data Structures (CS-201)")
            // Picks the second of the teacher's two classes, so the stored session can be told
            // apart from a default pick.
            compose.onNodeWithText("Linear Algebra (MA-104)").performClick()
            compose.onNodeWithText("Start the class").performScrollTo().performClick()
            compose.waitForText("Linear Algebra (MA-104) · Linear Algebra")
            compose.waitForText("Not recording")
            compose.onNodeWithText("Record").performClick()
            // The board's answer reaches the waiting follow.
            compose.waitForText("Recording · 0 s")
            compose.onNodeWithText("End the class").performScrollTo().performClick()
            compose.waitForText("You ended the class. The board has been cleared. Screenshots synced: 0.")
            // The follow, woken by the end, can show the class ended first; the end's own answer brings the review.
            compose.waitForText("Review the lecture")
        }
        // Exactly one live session must exist; single() fails on zero or more.
        TestCore.standIn.read { s ->
            val live = s.uni.lives.single()
            assertEquals("Linear Algebra (MA-104)", s.classes.getValue(live.classId).name)
            assertEquals(listOf(dev, "ended", "teacher"), listOf(live.teacherId, live.state, live.endedBy))
            assertTrue(live.recorded)
            // The draft lecture shares its id with the live session it came from.
            assertEquals("draft", s.uni.lectures.single { it.id == live.id }.state)
        }
    }

    // A tall phone, so the builder's list holds both classes' cards at once.
    @Test @Config(qualifiers = "w411dp-h2000dp") // UNI-15
    fun anAdminPlansTheOpenClassesSeesTheClashesAndPublishesTheTimetable() {
        val dev = signedIn(DEV)
        val asha = TestCore.standIn.read { it.userByMomentumId(TestCore.ASHA)!!.id }
        // Two new classes are created with this user as teacher and the ASHA user as student, and
        // no slots, so the builder lists them as needing a timetable.
        val (robotics, optics) = TestCore.standIn.read { s ->
            val org = s.classes.values.first().orgId
            val la = s.classes.values.first { it.name.startsWith("Linear") }
            // Linear Algebra on Monday at 09:30 runs into Data Structures: the same teacher and Asha.
            s.uni.slots += UniSlot(StandInState.newId(), org, la.id, dev, 1, "09:30", "10:30", "Linear Algebra", "A-3")
            listOf("Robotics (EE-310)", "Optics (PH-220)").map { name ->
                SchoolClass(StandInState.newId(), org, name, mutableListOf(dev), mutableListOf(asha)).also { s.classes[it.id] = it }.id
            }
        }
        launch().use {
            compose.openMyUni()
            open("scheduler", "admin")
            compose.waitForText("Northwind University · University admin")
            compose.waitForText("2 clashes")
            assertTrue(compose.shows("Dev Malhotra teaches both."))
            compose.onNodeWithText("Build").performClick()
            compose.waitForText("Robotics (EE-310)")
            // Nothing asked for yet: nothing to plan.
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Preview timetable"))
            compose.onNodeWithText("Preview timetable").performClick()
            // With no sessions set, the preview refuses to plan.
            compose.waitForText("Set sessions per week for at least one class with a teacher.")
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Optics (PH-220)"))
            // One session a week for each.
            compose.onAllNodesWithText("+")[0].performClick()
            compose.onAllNodesWithText("+")[1].performClick()
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Preview timetable"))
            compose.onNodeWithText("Preview timetable").performClick()
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Publish 2 slots"))
            compose.onNodeWithText("Publish 2 slots").performClick()
            compose.waitForText("Publish timetable?")
            compose.onNodeWithText("Publish").performClick()
            compose.waitForText("Published 2 timetable slots.")
            // Once both classes have slots, no class is left without a timetable.
            compose.waitForText("Every class already has a timetable.")
        }
        TestCore.standIn.read { s ->
            val added = s.uni.slots.filter { it.classId in setOf(robotics, optics) }
            assertEquals(setOf(robotics, optics), added.map { it.classId }.toSet())
            assertTrue(added.all { it.teacherId == dev && it.room.startsWith("LH-") })
            // The plan kept clear of Dev's other lessons.
            assertTrue(added.all { a -> s.uni.slots.none { b -> b !== a && b.teacherId == dev && b.day == a.day && b.start < a.end && a.start < b.end } })
        }
    }

    @Test // UNI-16
    fun aTeacherSeatsAnExamPostsTheSeatsAndSharesThePlan() {
        signedIn(DEV)
        // Only this class's id is kept, because the single notice is expected to belong to it.
        val ds = TestCore.standIn.read { s -> s.classes.values.first { it.name.startsWith("Data") }.id }
        launch().use {
            compose.openMyUni()
            open("seating", "teacher")
            compose.waitForText("Linear Algebra (MA-104)")
            // No class chosen: there's no one to seat.
            compose.onNodeWithText("Make the plan").performScrollTo().performClick()
            compose.waitForText("Choose the classes sitting this exam.")
            compose.onNodeWithText("Data Structures (CS-201)").performClick()
            compose.onNodeWithText("Linear Algebra (MA-104)").performClick()
            compose.onNodeWithText("Make the plan").performScrollTo().performClick()
            // Asha sits both exams' classes but gets one seat.
            compose.waitForText("2 seated · 0 not seated", substring = true)
            compose.waitForText("Asha Verma — LH-1", substring = true)
            compose.onNodeWithText("Post to the classes").performScrollTo().performClick()
            compose.waitForText("Posted seats to 1 classes (1 notices).")
            compose.onNodeWithText("Share PDF").performScrollTo().performClick()
            // Waits up to 15 seconds for either the share to start or the error; peek leaves the
            // intent for sharedPdf, which then fails if only the error appeared.
            compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null || compose.shows("Couldn't make the PDF.") }
            assertEquals("Exam seating: Mid-semester exam", sharedPdf().getStringExtra(Intent.EXTRA_SUBJECT))
        }
        TestCore.standIn.read { s ->
            val notice = s.uni.notices.single()
            assertEquals(ds to "Exam seating: Mid-semester exam", notice.classId to notice.title)
            // The assertion message is the notice text, so a failure shows what was posted.
            assertTrue(notice.content, notice.content.contains("Asha Verma — LH-1") && notice.content.contains("Mira Joshi — LH-1"))
        }
    }

    /** Fills the field labelled [label] (the [index]th of that label). */
    private fun type(label: String, text: String, index: Int = 0) {
        // Clearing before input makes the new text replace the old value instead of adding to it;
        // the node is looked up again for the input.
        compose.onAllNodesWithText(label)[index].performScrollTo().performTextClearance()
        compose.onAllNodesWithText(label)[index].performTextInput(text)
    }

    /** The PDF the app handed to the share sheet: a chooser around a send of the file. */
    private fun sharedPdf(): Intent {
        // Unlike the peek used while waiting, nextStartedActivity takes the intent off the queue,
        // so each share is read once.
        val chooser = shadowOf(app).nextStartedActivity
        // A missing chooser leaves action null, which fails here rather than with a
        // NullPointerException on the next line.
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        return send
    }

    /**
     * Scrolls first so buttons below the visible part of a scrolling screen can be clicked.
     */
    private fun press(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    @Test // UNI-14
    fun anAdminKeepsTheRollATeacherPublishesMarksAStudentSeesResultsAndANewcomerJoins() {
        signedIn(DEV)
        val (mira, ds) = TestCore.standIn.read { s -> s.userByMomentumId(TestCore.MIRA)!!.id to s.classes.values.first { it.name.startsWith("Data") }.id }
        // Holds the joining code read off the screen for the later join; it has to outlive the
        // first scenario.
        var code = ""
        launch().use {
            compose.openMyUni()
            open("records", "admin")
            compose.waitForText("NWU-21-001 · Asha Verma · linked to Asha Verma")
            // The classes and the grading rules load after the roll.
            compose.waitForText("Pass mark (%)")
            // An empty list adds no one.
            press("Add students")
            compose.waitForText("Paste the list: roll number, name, programme, batch — one student per line.")
            type("Roll number, name, programme, batch", "NWU-21-003,Kabir Sethi,BSc CS,2021\nNWU-21-004,Neha Rao,BSc CS,2021")
            press("Add students")
            compose.waitForText("Added 2 students. Share the codes now: they can't be shown again.")
            // The new codes show once, beside the roll.
            code = compose.onAllNodes(hasText("NWU-21-003 · Kabir Sethi · ", substring = true)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].first().text.substringAfterLast(" · ") }.single { Regex("\\w{4}-\\w{4}-\\w{4}").matches(it) }
            press("Share codes (PDF)")
            compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null || compose.shows("Couldn't make the PDF.") }
            assertEquals("Momentum joining codes · Northwind University", sharedPdf().getStringExtra(Intent.EXTRA_SUBJECT))
            // Mira is on the roll already; the two new ones go in when they join.
            compose.onNodeWithText("Linear Algebra (MA-104)").performScrollTo().performClick()
            // The range 002 to 004 covers one student already holding an account and the two just
            // added, giving "1 added now, 2 when they join".
            type("From roll number", "NWU-21-002")
            type("To roll number", "NWU-21-004")
            press("Enrol")
            compose.waitForText("Linear Algebra (MA-104): 1 added now, 2 when they join.")
            type("Pass mark (%)", "50")
            press("Save grading rules")
            compose.waitForText("Grading rules saved. Results published before keep the grades they were given.")
            compose.onNodeWithContentDescription("Back").performClick()
            // As Data Structures' teacher: the course, the marks and publishing them.
            open("marks", "teacher")
            compose.waitForText("Asha Verma", substring = true)
            // The marks, which bring the roll numbers, come after the roster: typing before them would be undone.
            compose.waitForText("NWU-21-001 · Asha Verma", substring = true)
            press("Save course")
            compose.waitForText("Saved: 4 credits, internal 40 + exam 60.")
            // Index 0 is the first student's row; 45 is refused because the course allows 40
            // internal marks.
            type("Internal", "45", 0)
            type("Exam", "50", 0)
            press("Save marks")
            compose.waitForText("Asha Verma: internal marks must be 0 to 40 (halves allowed).")
            type("Internal", "35", 0)
            // Index 1 is the second student. With the pass mark at 50, 35 + 50 = 85 passes as A+
            // and 12 + 20 = 32 fails as F, so 1 of 2 passed.
            type("Internal", "12", 1)
            type("Exam", "20", 1)
            press("Save marks")
            compose.waitForText("Saved marks for 2 students.")
            press("Publish")
            compose.waitForText("Published Data Structures (CS-201): 1 of 2 passed. Students can see their grades now.")
        }
        val kept = TestCore.standIn.read { s ->
            assertEquals(listOf("NWU-21-001", "NWU-21-002", "NWU-21-003", "NWU-21-004"), s.uni.records.map { it.rollNo }.sorted())
            assertTrue(mira in s.classes.values.first { it.name.startsWith("Linear") }.students)
            assertEquals(50, s.uni.grading.values.single().passPercent)
            assertEquals(listOf("A+", "F"), s.uni.results.filterKeys { it.first == ds }.values.map { it.letter })
            listOf(s.uni.records.toList(), s.uni.courses.toMap(), s.uni.marks.toMap(), s.uni.results.toMap(), s.uni.published.toMap(), s.uni.grading.toMap())
        }
        // Records are cleared and replaced, while the maps are merged into the fresh state with
        // putAll.
        fun carry() = TestCore.standIn.read { s ->
            @Suppress("UNCHECKED_CAST")
            s.uni.records.apply { clear(); addAll(kept[0] as List<UniRecord>) }
            s.uni.courses.putAll(kept[1] as Map<String, UniCourse>); s.uni.marks.putAll(kept[2] as Map<Pair<String, String>, UniMark>)
            s.uni.results.putAll(kept[3] as Map<Pair<String, String>, UniResult>); s.uni.published.putAll(kept[4] as Map<String, Pair<String, Long>>)
            s.uni.grading.putAll(kept[5] as Map<String, UniGrading>)
        }
        // Asha sees her grade and shares her grade sheet.
        signedIn(TestCore.ASHA)
        carry()
        launch().use {
            compose.openMyUni()
            open("results", "student")
            compose.waitForText("Data Structures (CS-201) · A+ · 85")
            press("Grade sheet (PDF)")
            compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null || compose.shows("Couldn't make the PDF.") }
            assertEquals("Grade sheet · Asha Verma", sharedPdf().getStringExtra(Intent.EXTRA_SUBJECT))
        }
        // Kabir, on the roll as NWU-21-003, joins with his code and goes into Linear Algebra.
        val kabir = signedIn(TestCore.KABIR)
        carry()
        // The joining user's lifecycle is set to active before the join is tried.
        TestCore.standIn.read { s -> s.userByMomentumId(TestCore.KABIR)!!.lifecycle = "active" }
        launch().use {
            compose.openMyUni()
            open("join", "student")
            // A code with too few characters is refused with the format hint.
            type("Joining code", "K7QM-4XPA")
            press("Join")
            compose.waitForText("Type the 12-letter code from your college, like K7QM-4XPA-9RTW.")
            // The code is typed in lower case, and the join must still accept it.
            type("Joining code", code.lowercase())
            press("Join")
            // The one class is the Linear Algebra enrolment left waiting by the earlier
            // roll-number range.
            compose.waitForText("Joined Northwind University as NWU-21-003 · Kabir Sethi · 1 classes")
        }
        TestCore.standIn.read { s ->
            assertEquals(kabir, s.uni.records.single { it.rollNo == "NWU-21-003" }.userId)
            assertTrue(kabir in s.classes.values.first { it.name.startsWith("Linear") }.students)
            // After joining, the new user holds only the student role in the education
            // organisation.
            assertEquals(listOf("student"), s.organizations.values.first { it.kind == "education" }.roles[kabir])
        }
    }

    private companion object {
        /**
         * The momentum id of the user who acts as teacher and admin in every test here.
         */
        const val DEV = "VNW-3051-DM-2002"
    }
}
