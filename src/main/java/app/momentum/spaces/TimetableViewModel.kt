/*
 * Loads the signed-in user's university timetable for a chosen role and holds it as Compose state
 * for a screen. bind builds the network clients for a user, and open needs them: without a bind it
 * only shows the screen. open fetches the organisation, checks the role, then loads classes,
 * lessons, colours and teacher names in that order, turning any failure into error text. lessons,
 * agenda and grid are recomputed on each read from the loaded lessons and classId, and tick keeps
 * today and minute current.
 */
package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Agenda
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.ProfileClient
import app.momentum.account.TimetableClient
import app.momentum.account.Today
import app.momentum.account.TodayClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The signed-in user's timetable, read for the role they choose in their university. */
class TimetableViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Null until bind runs; open and names depend on them.
     */
    private var api: TodayClient? = null
    private var profiles: ProfileClient? = null
    private var uni: TimetableClient? = null
    private var userId = ""

    var visible by mutableStateOf(false)

    var org: UniOrg? by mutableStateOf(null)
        private set
    var role: String? by mutableStateOf(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)

    /**
     * Every lesson from the last successful load, before any class filter.
     */
    private var all by mutableStateOf<List<Today.Lesson>>(emptyList())

    /** The organisation's classes for the current role, sorted by name. */
    var classes by mutableStateOf<List<UniClass>>(emptyList())
        private set

    /** The chosen class, or null for every lesson. */
    var classId by mutableStateOf<String?>(null)

    /** lesson id -> teacher name. */
    private var teacherOf by mutableStateOf<Map<String, String>>(emptyMap())

    /**
     * Colour index per key(l), built in open.
     */
    var colours by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    /**
     * java.time numbering, so Monday is 1 and Sunday is 7.
     */
    var day by mutableStateOf(LocalDate.now().dayOfWeek.value) // 1...7
    var week by mutableStateOf(false) // the full week grid

    /** Refreshed by [tick]. */
    var today by mutableStateOf(LocalDate.now().dayOfWeek.value)
        private set
    var minute by mutableStateOf(nowMinute())
        private set

    /**
     * Minutes since midnight, e.g. 14:35 gives 14 * 60 + 35 = 875.
     */
    private fun nowMinute(): Int = LocalTime.now().let { it.hour * 60 + it.minute }

    /** Refreshes the current minute of day and weekday. */
    fun tick() {
        minute = nowMinute()
        today = LocalDate.now().dayOfWeek.value
    }

    /** Points the clients at [userId]; binding the same user again does nothing. */
    fun bind(userId: String, token: () -> String) {
        // Also requires api, so the first call always builds the clients even when the ids match.
        if (this.userId == userId && api != null) return
        this.userId = userId
        val core = CoreClient(BuildConfig.CORE_ORIGIN)
        this.uni = TimetableClient(core, token)
        api = TodayClient(core, token)
        profiles = ProfileClient(core, token)
        // Hides the screen until open is called for the new user.
        visible = false
    }

    /**
     * Any failure that is not a CoreError gets the generic message.
     */
    private fun message(e: Throwable) =
        (e as? CoreError)?.message ?: "Momentum couldn't be reached. Try again."

    /** Whether the role leads the organisation (head or admin). */
    val lead get() = role in setOf("head", "admin")

    /** The week on screen: narrowed to the chosen class, else every lesson. */
    val lessons get() = classId?.let { id -> all.filter { it.classId == id } } ?: all
    val days get() = Agenda.days(lessons)
    /**
     * The current minute is passed only when the shown day is today, otherwise null.
     */
    val agenda get() = Agenda.day(lessons, day, if (day == today) minute else null)
    val grid get() = Agenda.grid(lessons, days)

    /**
     * Counts lessons on weekday d after the class filter.
     */
    fun count(d: Int) = lessons.count { it.day == d }

    fun open(asRole: String) {
        visible = true; error = null; tick(); week = false
        // Before bind this returns with the screen visible and nothing loaded.
        val service = uni ?: return; val client = api ?: return
        loading = true
        viewModelScope.launch {
            try {
                // Only the first university returned is used.
                val org = service.universities().firstOrNull()
                    ?: throw CoreError(404, "You're not in a university on Momentum yet.")
                // Only a role the user holds in the organisation is read.
                val offered = service.roles(org.id)
                val role = asRole.takeIf { it in offered }
                    ?: throw CoreError(403, "Choose a role you have in My Uni first.")

                // A new organisation or role drops the chosen class.
                if (role != this@TimetableViewModel.role || org.id != this@TimetableViewModel.org?.id) classId = null
                this@TimetableViewModel.org = org
                this@TimetableViewModel.role = role

                classes = service.classes(org.id, role).sortedBy { it.name }
                // byLesson maps lesson id to a profile id, which names resolves to a display name.
                val (entries, byLesson) = client.timetable(org.id, role)
                all = entries
                colours = Agenda.colours(entries.map(::key), PALETTE)
                teacherOf = names(org.id, role, entries, byLesson)
                // Runs after all and classId are set, so the default day reflects the filtered
                // week.
                day = Agenda.defaultDay(today, Agenda.days(lessons))
            } catch (e: Throwable) {
                error = message(e)
            }
            // Cleared after both success and failure.
            loading = false
        }
    }

    /** Teacher names per lesson id: "You" for a teacher, else looked up by profile id. */
    private suspend fun names(
        org: String,
        r: String,
        lessons: List<Today.Lesson>,
        byProfile: Map<String, String>,
    ): Map<String, String> = coroutineScope {
        if (r == "teacher") return@coroutineScope lessons.associate { it.id to "You" }
        // Other non-lead roles look up each distinct profile once, in parallel, dropping failed
        // lookups; head and admin get one teachers call, with an empty map on failure.
        val nameOf: Map<String, String> = if (r !in setOf("head", "admin")) {
            byProfile.values.distinct().map { p ->
                async { runCatching { p to profiles!!.get(p).displayName }.getOrNull() }
            }.awaitAll().filterNotNull().toMap()
        } else {
            runCatching { api!!.teachers(org, r) }.getOrElse { emptyMap() }
        }
        // Lessons with no profile id, no name or a blank name are left out, so teacher returns
        // null for them.
        lessons.mapNotNull { l ->
            byProfile[l.id]?.let { nameOf[it] }?.takeIf { it.isNotBlank() }?.let { l.id to it }
        }.toMap()
    }

    /**
     * Lessons without a class but with the subject "Maths" share the key "Maths" and therefore one
     * colour; the lesson id is used only when the subject is blank.
     */
    fun key(l: Today.Lesson): String = l.classId ?: l.subject.ifBlank { l.id }

    /**
     * 0 when the lesson's key received no colour.
     */
    fun colour(l: Today.Lesson): Int = colours[key(l)] ?: 0

    fun teacher(l: Today.Lesson): String? = teacherOf[l.id]

    fun className(l: Today.Lesson): String? =
        l.classId?.let { id -> classes.firstOrNull { it.id == id }?.name }

    /**
     * A class named "CS101 · Algorithms" gives "CS101"; a name without the separator is returned
     * whole.
     */
    fun code(l: Today.Lesson): String = className(l)?.substringBefore(" \u00b7 ") ?: l.subject.take(8)

    /**
     * The part after " · " is used only when the subject is blank; a name without the separator is
     * returned whole.
     */
    fun title(l: Today.Lesson): String =
        l.subject.ifBlank { className(l)?.substringAfter(" \u00b7 ") ?: "Class" }

    companion object {
        /**
         * Number of colours handed to Agenda.colours.
         */
        const val PALETTE = 12
    }
}
