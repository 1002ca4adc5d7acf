package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Attendance
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.Coursework
import app.momentum.account.Presence
import app.momentum.account.Timetable
import app.momentum.account.TimetableClient
import app.momentum.account.Today
import app.momentum.account.Today.Lesson
import app.momentum.account.TodayClient
import app.momentum.account.UniNotice
import app.momentum.account.UniOrg
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/// Today's state: the lessons for a chosen day, the notices, and per role what a
/// student still has due, what a teacher still has to mark, or which lessons a lead
/// needs covered.
class TodayViewModel(app: Application) : AndroidViewModel(app) {
    private var api: TodayClient? = null
    private var uni: TimetableClient? = null

    var visible by mutableStateOf(false)
    internal var userId: String = ""
    var org by mutableStateOf<UniOrg?>(null)
        private set
    var role by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set  // a cover action in flight
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)  // last cover confirmation

    var date by mutableStateOf(LocalDate.now())
        private set
    var minute by mutableStateOf(nowMinute())
        private set
    private var week by mutableStateOf<List<Lesson>>(emptyList())
    var tomorrow by mutableStateOf(false)
        private set
    var classNames by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var notices by mutableStateOf<List<UniNotice>>(emptyList())
        private set
    var due by mutableStateOf<List<Coursework.Item>>(emptyList())
        private set
    var short by mutableStateOf<List<Pair<String, Attendance.Summary>>>(emptyList())
        private set
    var toMark by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    var registerTaken by mutableStateOf<Set<String>>(emptySet())
        private set
    var teachers by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    private var presenceAll by mutableStateOf<List<Presence>>(emptyList())
    val covered = mutableStateMapOf<String, String>()
    var openChat: (recipientProfileId: String, text: String) -> Unit = { _, _ -> }

    val lessons: List<Lesson> get() = week.filter { it.day == date.dayOfWeek.value }
    /**
     * Minutes since midnight, 0 to 1439; for example, 09:30 gives 570.
     */
    private fun nowMinute(): Int { val t = LocalTime.now(); return t.hour * 60 + t.minute }

    /// Refreshes the current minute; when the day has rolled over, reopens for the same
    /// role. Does nothing while previewing tomorrow.
    fun tick() {
        if (tomorrow) return
        minute = nowMinute()
        // At a day rollover, open resets the date and reloads everything.
        if (date != LocalDate.now()) {
            role?.let { open(it) }
        }
    }

    val day get() = Today.day(lessons, date, minute)
    /**
     * Relies on presence dates using the same ISO form that LocalDate.toString produces.
     */
    val presence: Map<String, String> get() = presenceAll.filter { it.date == date.toString() }
        .associate { it.teacherProfileId to it.status }
    val coverNeeded: List<Today.Lesson> get() =
        Today.needsCover(lessons, presence, date).filter { it.end > minute }
    /// Lessons that needed cover and have already ended without one.
    val missed: Int get() =
        Today.needsCover(lessons, presence, date).count { it.end <= minute && !covered.containsKey(it.id) }

    /// Switch between today and tomorrow; tomorrow starts at minute 0, and the covers are
    /// re-derived for the chosen day.
    fun showTomorrow(on: Boolean) {
        tomorrow = on
        date = LocalDate.now().plusDays(if (on) 1L else 0)
        // With minute 0, every lesson tomorrow counts as not yet ended.
        minute = if (on) 0 else nowMinute()
        notice = null
        // Covers are recorded per date in notice titles, so they are rebuilt for the new day.
        restoreCover()
    }

    fun bind(userId: String, token: () -> String?) {
        // Binding again for the same user keeps the existing clients.
        if (this.userId == userId && api != null) return
        this.userId = userId
        val core = CoreClient(BuildConfig.CORE_ORIGIN)
        uni = TimetableClient(core, token)
        api = TodayClient(core, token)
        visible = false
    }

    private fun msg(e: Throwable): String =
        (e as? CoreError)?.message ?: "Momentum couldn't be reached. Try again."

    /// Opens the screen with the first role the user holds in their university.
    fun openForNotice() {
        val uni = uni ?: return
        viewModelScope.launch {
            // Any failure, or having no university or role, leaves the screen closed.
            val own = runCatching { uni.universities().firstOrNull()?.let { uni.roles(it.id) } }.getOrNull()
            own?.firstOrNull()?.let { open(it) }
        }
    }

    fun open(asRole: String) {
        // Everything is reset before the client check, so data from an earlier role or day never
        // shows, even when nothing gets loaded.
        visible = true; error = null; notice = null; tomorrow = false
        date = LocalDate.now(); minute = nowMinute(); due = emptyList(); short = emptyList()
        toMark = emptyMap(); registerTaken = emptySet(); covered.clear(); presenceAll = emptyList()
        val uni = uni ?: return; val api = api ?: return
        loading = true
        viewModelScope.launch {
            try {
                val mine = uni.universities().firstOrNull()
                    ?: throw CoreError(404, "You're not in a university on Momentum yet.")
                val id = mine.id
                // Only a role the user actually holds is accepted. Any other role ends the load
                // with an error.
                val own = uni.roles(id); val r = if (asRole in own) asRole
                    else throw CoreError(403, "Choose a role you have in My Uni first.")
                org = mine; role = r
                val klasses = uni.classes(id, r)
                classNames = klasses.associate { it.id to it.name }
                // Only heads and admins ask for the data needed to arrange cover.
                val canCover = r in setOf("head", "admin")
                week = api.lessons(id, r, canCover)
                // Failing to load notices doesn't fail the screen; it just shows none.
                notices = runCatching { api.notices(id, r) }.getOrDefault(emptyList())
                when (r) {
                    "student" -> loadStudent(id, klasses.map { it.id to it.name })
                    "teacher" -> loadTeacher(id, klasses.map { it.id to it.name })
                    else -> loadLead(id, r)
                }
            } catch (e: Throwable) { error = msg(e) }
            // Runs after both success and error, so the spinner always clears.
            loading = false
        }
    }

    private suspend fun loadStudent(org: String, classes: List<Pair<String, String>>) = coroutineScope {
        val uni = uni!!
        // Assignments across the classes, dropping those due more than 30 days before
        // the shown day.
        val horizon = date.minusDays(30)
        val assignments = classes.map { (id, name) ->
            async { studentAssignments(uni, org, id, name) }
        }.awaitAll().flatten().filter { it.due == null || !it.due.isBefore(horizon) }
        val mine = assignments.map { a ->
            async { assignmentSubmissions(uni, org, a) }
        }.awaitAll().flatten()
        // Only redo, overdue and this week's items are listed.
        val items = Coursework.forStudent(assignments, mine, date)
        due = items.filter { it.group in setOf(Coursework.Group.Redo, Coursework.Group.Overdue, Coursework.Group.ThisWeek) }
        short = classes.map { (id, name) ->
            async { studentAttendanceSummary(name, uni, org, id, this@TodayViewModel) }
        }.awaitAll().filter { it.second.short }
    }

    private suspend fun loadTeacher(org: String, classes: List<Pair<String, String>>) = coroutineScope {
        val uni = uni!!
        val day = date.toString()
        // Registers are checked only for lessons that have started by now. Lessons without a class
        // are skipped.
        val past = lessons.filter { it.start <= minute }.mapNotNull { it.classId }.toSet()
        val taken = past.map { id -> async { teacherAttendedToday(id, uni, org, day) } }.awaitAll()
        registerTaken = taken.filter { it.second }.map { it.first }.toSet()
        toMark = classes.map { (id, name) ->
            async { teacherSubmissionCount(name, uni, org, id) }
        }.awaitAll().filter { it.second > 0 }.toMap()
    }

    private suspend fun loadLead(org: String, r: String) {
        val api = api!!
        teachers = api.teachers(org, r)
        presenceAll = api.presence(org, r)
        restoreCover()
    }

    /// Re-derive which lessons are already covered from the cover notices posted for the
    /// shown day.
    private fun restoreCover() {
        covered.clear()
        // Matches titles in the form tellClass posts, "Cover on <ISO date> at HH:MM: ...", so only
        // notices for the shown day count. A lesson is matched by its class and its start minute,
        // so a notice whose lesson has moved or gone is skipped.
        val re = Regex("^Cover on ${date} at (\\d{2}:\\d{2}): ")
        for (n in notices) {
            val m = re.find(n.title) ?: continue
            val start = Timetable.minutes(m.groupValues[1]) ?: continue
            val lesson = lessons.firstOrNull { it.classId == n.classId && it.start == start } ?: continue
            // The cover's name is the text between "will be taken by " and the next " (". If that
            // text is absent, the lesson still counts as covered, by "someone".
            val to = Regex("will be taken by (.+?) \\(").find(n.content)?.groupValues?.get(1) ?: "someone"
            covered[lesson.id] = to
        }
    }
    fun className(l: Lesson): String = l.classId?.let { classNames[it] } ?: l.subject.ifBlank { "Class" }
    fun teacherName(id: String): String = teachers[id] ?: "A teacher"
    fun freeFor(l: Lesson): List<String> {
        // Maps each covering teacher's id to the lessons they already cover. Stored names are
        // matched back to ids, so a name not found in teachers, such as "someone", drops out. With
        // duplicate names, the first entry wins.
        val now = covered.entries
            .mapNotNull { (lid, name) -> teachers.entries.firstOrNull { it.value == name }?.let { it.key to lessons.first { x -> x.id == lid } } }
            .groupBy({ it.first }, { it.second })
        return Today.freeFor(l, lessons, teachers, presence, now)
    }
    fun note(l: Lesson, cover: String): String =
        Today.coverNote(l, className(l), teacherName(cover), teacherName(l.teacherId), date)

    /// The first word of the teacher's name, or the whole name when that word is a
    /// title ending in a dot.
    private fun greeting(id: String): String {
        val name = teacherName(id)
        // A single-word name has no space, so the whole name is returned.
        return name.substringBefore(" ").takeUnless { it.endsWith(".") } ?: name
    }

    /// Coverage is NOT assignment. This only asks a colleague — it opens a chat with them
    /// (through the caller's openChat) pre-filled with the request, and moves nothing.
    fun ask(l: Lesson, cover: String) {
        openChat(cover, Today.askNote(l, className(l), greeting(cover), teacherName(l.teacherId), date))
    }

    fun tellClass(l: Lesson, cover: String) {
        val uni = uni ?: return; val org = org ?: return; val r = role ?: return
        val cls = l.classId ?: run { error = "This lesson isn't linked to a class, so there's no class to tell."; return }
        busy = true; error = null
        viewModelScope.launch {
            val day = date
            val time = Timetable.hhmm(l.start)
            val short = className(l).substringBefore(" · ")
            val title = "Cover on $day at $time: $short"
            runCatching {
                // Stable key per lesson, day and cover teacher, so a repeat post is recognisable.
                val key = UUID.nameUUIDFromBytes("cover:${l.id}:$date:$cover".toByteArray(Charsets.UTF_8)).toString()
                val body = note(l, cover)
                uni.postNotice(org.id, r, key, cls, title, body)
            }.onSuccess {
                // Marked locally so the screen updates at once. It stores the
                // display name, which freeFor maps back to an id.
                covered[l.id] = teacherName(cover)
                // Notices are refreshed so a later restoreCover still sees this cover.
                api?.let { a -> notices = runCatching { a.notices(org.id, r) }.getOrDefault(notices) }
                notice = "Posted to ${className(l).substringBefore(" · ")}: ${teacherName(cover)} covers it."
            }.onFailure { error = msg(it) }
            busy = false
        }
    }
}
