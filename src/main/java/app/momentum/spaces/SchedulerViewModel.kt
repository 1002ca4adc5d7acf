/*
 * Loads the signed-in user's first university and picks the head or admin role. It then fetches
 * every class with its members and the current slots, and exposes them as Compose state for a
 * timetable builder screen. Week settings and per-class needs live in state and are saved to
 * SharedPreferences under a user-and-university key, then restored after each load. generate turns
 * open classes with needs into a Timetable plan that works around existing slots. publish rechecks
 * that plan against fresh slots before adding it. bind must come first, because load and publish
 * do nothing while there is no client.
 */
package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Clock
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.Timetable
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import app.momentum.account.UniPerson
import app.momentum.account.UniSlot
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Timetable builder for management and university admins. Generation is a
 * pure function over the week settings, per-class needs and the live
 * timetable; Publish re-reads slots first and only adds slots, never
 * editing an existing one.
 */
class SchedulerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built in load from the class members: those with role "teacher" become teachers, those with
     * role "student" become students, and members with any other role are dropped.
     */
    data class ClassInfo(
        val cls: UniClass,
        val teachers: List<UniPerson>,
        /** userIds of the students in the class. */
        val students: Set<String>,
    )

    /** Per-class planning need: how many sessions per week, whether each
     *  session is a double (two periods), and the preferred teacher. */
    data class NeedSetting(
        val sessions: Int = 0,
        val double: Boolean = false,
        val teacherId: String? = null,
    )

    /**
     * Stays null until bind; load and publish return early while it is null.
     */
    private var client: TimetableClient? = null
    /**
     * Forms part of the persistence key, so each user keeps separate saved settings.
     */
    private var userId: String = ""

    var visible by mutableStateOf(false)

    var org by mutableStateOf<UniOrg?>(null); private set
    var role by mutableStateOf<String?>(null); private set

    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    var classes by mutableStateOf<List<ClassInfo>>(emptyList()); private set
    var slots by mutableStateOf<List<UniSlot>>(emptyList()); private set
    /**
     * The second value returned by c.slots, stored as received.
     */
    var capped by mutableStateOf(false); private set
    /**
     * Maps teacher userId to display name across all classes; if a teacher appears in several
     * classes, associate keeps the last entry.
     */
    var names by mutableStateOf<Map<String, String>>(emptyMap()); private set

    // Week settings (persisted per signed in user + university).
    var days by mutableStateOf(setOf(1, 2, 3, 4, 5))
    /**
     * These week fields hold raw text and are only parsed in week(), so invalid input stays in
     * state until generate reports it.
     */
    var dayStart by mutableStateOf("9:00 AM")
    var periodMinutes by mutableStateOf("60")
    var periodsPerDay by mutableStateOf("7")
    var lunchFrom by mutableStateOf("1:00 PM")
    var lunchTo by mutableStateOf("2:00 PM")
    var rooms by mutableStateOf("LH-1, LH-2, LH-3, LH-4, LH-5")

    /** Per-class needs keyed by class id. */
    val needs = mutableStateMapOf<String, NeedSetting>()

    /**
     * Cleared by setNeed, saveWeek, open and bind, so a plan is dropped once the inputs it was
     * built from are saved again.
     */
    var plan by mutableStateOf<Timetable.Plan?>(null); private set
    /**
     * Holds (index, total) progress while slots are being added; a non-null value also makes
     * publish ignore further taps.
     */
    var publishing by mutableStateOf<Pair<Int, Int>?>(null); private set

    /** Invoked after a successful publish. */
    var onPublished: () -> Unit = {}

    /**
     * Binding the same user again keeps all loaded state; a different user gets a new client and
     * every field reset to its default, so one user's classes and needs never show for another.
     */
    fun bind(userId: String, token: () -> String?) {
        if (this.userId == userId && client != null) return
        this.userId = userId
        client = TimetableClient(CoreClient(BuildConfig.CORE_ORIGIN), token)
        org = null; role = null; classes = emptyList(); slots = emptyList()
        plan = null; needs.clear(); visible = false
        days = setOf(1, 2, 3, 4, 5); dayStart = "9:00 AM"; periodMinutes = "60"
        periodsPerDay = "7"; lunchFrom = "1:00 PM"; lunchTo = "2:00 PM"
        rooms = "LH-1, LH-2, LH-3, LH-4, LH-5"
    }

    fun open() {
        visible = true
        plan = null; error = null
        load()
    }

    /**
     * A CoreError's message is shown as-is; any other failure, such as a network error, becomes
     * the generic text.
     */
    private fun message(e: Throwable): String =
        (e as? CoreError)?.message ?: "Momentum couldn't be reached. Try again."

    fun load() {
        val c = client ?: return
        loading = true; error = null
        // Results are assigned only after every request succeeds, so a failure partway through
        // keeps the previously loaded classes and slots.
        viewModelScope.launch {
            runCatching {
                // Only the first university returned is used.
                val org = c.universities().firstOrNull()
                    ?: throw CoreError(404, "You're not in a university on Momentum yet.")
                val myRoles = c.roles(org.id)
                // Prefers head over admin when the user has both; the chosen role is passed on
                // every later request.
                val useRole = listOf("head", "admin").firstOrNull { it in myRoles }
                    ?: throw CoreError(
                        403,
                        "The timetable builder is for management and university admins.",
                    )
                // Makes one members request per class, one after another.
                val classInfos = c.classes(org.id, useRole).map { cls ->
                    val members = c.members(org.id, useRole, cls.id)
                    ClassInfo(
                        cls = cls,
                        teachers = members.filter { it.role == "teacher" },
                        students = members.filter { it.role == "student" }
                            .map { it.userId }.toSet(),
                    )
                }
                val (allSlots, wasCapped) = c.slots(org.id, useRole)
                this@SchedulerViewModel.org = org
                role = useRole
                classes = classInfos
                slots = allSlots
                capped = wasCapped
                names = classInfos.flatMap { it.teachers }
                    .associate { it.userId to it.name }
                // Runs after org is set, because key() includes the org id.
                restore()
            }.onFailure { error = message(it) }
            // Cleared on both success and failure.
            loading = false
        }
    }

    fun studentsOf(classId: String?): Set<String> =
        classes.firstOrNull { it.cls.id == classId }?.students ?: emptySet()

    fun className(classId: String?): String =
        classes.firstOrNull { it.cls.id == classId }?.cls?.name ?: "No class"

    private fun minutes(s: String): Int? = Timetable.minutes(s)
    /**
     * Slots whose start or end text fails to parse are silently dropped, so they take no part in
     * planning or clash checks.
     */
    fun existing(): List<Timetable.Slot> = slots.mapNotNull { s ->
        val start = minutes(s.start) ?: return@mapNotNull null
        val end = minutes(s.end) ?: return@mapNotNull null
        Timetable.Slot(
            day = s.day, start = start, end = end,
            classId = s.classId, teacherId = s.teacherId, room = s.room,
            label = className(s.classId), students = studentsOf(s.classId),
        )
    }

    fun clashes(): List<Timetable.Clash> = Timetable.clashes(existing())

    /**
     * Matches on class and time only; teacher and room are ignored.
     */
    private fun samePlace(a: Timetable.Slot, b: Timetable.Slot): Boolean =
        a.classId == b.classId && a.day == b.day && a.start == b.start && a.end == b.end

    /**
     * A class with even one loaded slot counts as scheduled, and generate only plans open classes.
     */
    val openClasses: List<ClassInfo> get() = classes.filter { c -> slots.none { it.classId == c.cls.id } }
    val scheduledClasses: List<ClassInfo> get() = classes.filter { c -> slots.any { it.classId == c.cls.id } }

    fun setNeed(classId: String, n: NeedSetting) {
        needs[classId] = n
        plan = null
        persist()
    }

    /** Grid derived from the week settings, validated with friendly errors. */
    fun week(): Result<Timetable.Week> = runCatching {
        val start = Clock.parse(dayStart)
            ?: error("Day start should look like 9:00 AM.")
        // For example "45" passes, while "15" or "abc" gives the error.
        val pm = periodMinutes.toIntOrNull()?.takeIf { it in 20..240 }
            ?: error("Period length should be 20 to 240 minutes.")
        val pd = periodsPerDay.toIntOrNull()?.takeIf { it in 1..14 }
            ?: error("Periods per day should be 1 to 14.")
        val lf = Clock.parse(lunchFrom)
        val lt = Clock.parse(lunchTo)
        // Lunch is skipped without an error unless both times parse and the end is later; for
        // example, 2:00 PM to 1:00 PM yields no lunch break.
        val lunch = if (lf != null && lt != null && lt > lf) listOf(lf to lt) else emptyList()
        if (days.isEmpty()) error("Choose at least one working day.")
        // Rooms are split on commas, trimmed, and stripped of blanks and duplicates, then cut to
        // the first 60. For example, "LH-1, ,LH-1,LH-2" gives [LH-1, LH-2].
        Timetable.Week(
            days = days.sorted(),
            periods = Timetable.periods(start, pm, pd, lunch),
            rooms = rooms.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                .distinct().take(60),
        )
    }

    fun generate() {
        // On invalid settings it shows the message and returns without touching plan.
        val wk = week().fold({ it }, { error = it.message; return })
        val needList = openClasses.mapNotNull { info ->
            val n = needs[info.cls.id] ?: return@mapNotNull null
            // The saved teacher is used only if they still teach the class; otherwise the first
            // teacher is used, and a class with no teachers is skipped. For example, a saved
            // teacher u9 with class teachers [u2, u3] gives u2.
            val teacher = n.teacherId?.takeIf { tid -> info.teachers.any { it.userId == tid } }
                ?: info.teachers.firstOrNull()?.userId
                ?: return@mapNotNull null
            if (n.sessions <= 0) return@mapNotNull null
            // A double session takes two periods, otherwise one.
            Timetable.Need(
                classId = info.cls.id, label = info.cls.name, teacherId = teacher,
                students = info.students, sessions = n.sessions,
                length = if (n.double) 2 else 1,
            )
        }
        if (needList.isEmpty()) {
            error = "Set sessions per week for at least one class with a teacher."
            return
        }
        error = null
        persist()
        // Existing slots are passed in so the new placements avoid them.
        plan = Timetable.plan(wk, needList, existing())
    }

    /** Re-reads slots first and aborts if a planned class got a timetable
     *  meanwhile or the plan now clashes; then adds the placed slots one by
     *  one, never editing an existing slot. */
    fun publish() {
        val c = client ?: return
        val orgNow = org ?: return
        val useRole = role ?: return
        val p = plan ?: return
        // An empty plan, or a publish already in progress, is ignored.
        if (p.placed.isEmpty() || publishing != null) return
        viewModelScope.launch {
            runCatching {
                // Preflight against the freshest timetable.
                val fresh = c.slots(orgNow.id, useRole).first
                slots = fresh
                // Collects classes that have a fresh slot other than one of this plan's own
                // placements. For example, with A planned on day 1 from 540 to 600: a fresh A slot
                // on day 1 from 540 to 600, left by an earlier partial publish, is not counted,
                // but a fresh A slot on day 2 puts A in taken.
                val taken = fresh.filterNot { f ->
                    p.placed.any {
                        it.classId == f.classId && it.day == f.day &&
                            it.start == minutes(f.start) && it.end == minutes(f.end)
                    }
                }.map { it.classId }.toSet()
                // Any planned class that now has a slot other than this plan's own aborts the
                // whole publish before anything is added.
                for (s in p.placed) {
                    if (s.classId in taken) throw CoreError(
                        409,
                        "Some of these classes got a timetable meanwhile. Generate again.",
                    )
                }
                val placed = p.placed.toSet()
                // Removes slots identical to planned placements, so slots added by an earlier
                // partial attempt are not reported as clashing with themselves.
                val others = existing().filterNot { e -> p.placed.any { samePlace(it, e) } }
                // Only clashes involving a planned slot abort; clashes among the other slots do
                // not.
                if (Timetable.clashes(others + p.placed).any { it.a in placed || it.b in placed }) {
                    throw CoreError(
                        409,
                        "The timetable changed and this plan now clashes. Generate again.",
                    )
                }
                // Deterministic IDs make retry idempotent after a partial network failure.
                p.placed.forEachIndexed { i, s ->
                    publishing = i to p.placed.size
                    // The name covers org, class, day, start and end but not teacher or room, so a
                    // regenerated plan that puts a class at the same time reuses the same request
                    // id.
                    val sid = UUID.nameUUIDFromBytes(
                        "timetable:${orgNow.id}:${s.classId}:${s.day}:${s.start}:${s.end}"
                            .toByteArray(),
                    ).toString()
                    // The subject is the label text after the first " · ", or the whole label if
                    // there is none; for example, "Physics · 2A" gives "2A".
                    c.addSlot(
                        org = orgNow.id, role = useRole, requestId = sid,
                        classId = s.classId!!, teacherId = s.teacherId,
                        day = s.day, start = Timetable.hhmm(s.start), end = Timetable.hhmm(s.end),
                        subject = s.label.substringAfter(" · ", s.label), room = s.room,
                    )
                }
                // Shows the count complete before onSuccess clears the progress.
                publishing = p.placed.size to p.placed.size
            }.onSuccess {
                notice = "Published ${p.placed.size} timetable slots."
                plan = null; publishing = null
                // load runs in its own coroutine, so onPublished is called before the reload
                // finishes.
                load()
                onPublished()
            }.onFailure {
                // The plan is kept, so tapping Publish again resends the same slots with the same
                // request ids.
                error = "${message(it)} Tap Publish again to continue; slots already added won't be added twice."
                publishing = null
            }
        }
    }

    // ── Persistence ───────────────────────────────────────────────────────
    private fun prefs() = getApplication<Application>()
        .getSharedPreferences("momentum.timetable", 0)

    /**
     * While org is still null, the key's org part is the text "null".
     */
    private fun key() = "$userId:${org?.id}"

    /**
     * Needs are stored under the short keys s, d and t; a null teacher is written as an empty
     * string, which restore turns back into null.
     */
    private fun persist() {
        val o = JSONObject()
            .put("days", days.joinToString(","))
            .put("dayStart", dayStart)
            .put("periodMinutes", periodMinutes)
            .put("periodsPerDay", periodsPerDay)
            .put("lunchFrom", lunchFrom)
            .put("lunchTo", lunchTo)
            .put("rooms", rooms)
        val n = JSONObject()
        needs.forEach { (cid, s) ->
            n.put(
                cid,
                JSONObject().put("s", s.sessions).put("d", s.double)
                    .put("t", s.teacherId ?: ""),
            )
        }
        o.put("needs", n)
        // apply writes in the background without waiting.
        prefs().edit().putString(key(), o.toString()).apply()
    }

    private fun restore() {
        // If nothing is saved or the JSON fails to parse, the current values are kept.
        val o = runCatching {
            val raw = prefs().getString(key(), null) ?: return
            JSONObject(raw)
        }.getOrNull() ?: return
        // Entries outside 1..7 or not numeric are dropped; if none remain, the current days are
        // kept.
        val d = o.optString("days").split(",").mapNotNull { it.toIntOrNull() }
            .filter { it in 1..7 }.toSet()
        if (d.isNotEmpty()) days = d
        dayStart = o.optString("dayStart", dayStart)
        periodMinutes = o.optString("periodMinutes", periodMinutes)
        periodsPerDay = o.optString("periodsPerDay", periodsPerDay)
        lunchFrom = o.optString("lunchFrom", lunchFrom)
        lunchTo = o.optString("lunchTo", lunchTo)
        rooms = o.optString("rooms", rooms)
        // Saved needs are merged into the map, and entries for other class ids remain.
        o.optJSONObject("needs")?.let { n ->
            n.keys().forEach { cid ->
                val s = n.getJSONObject(cid)
                needs[cid] = NeedSetting(
                    sessions = s.optInt("s"),
                    double = s.optBoolean("d"),
                    teacherId = s.optString("t").takeIf { it.isNotBlank() },
                )
            }
        }
    }

    /** Call after editing week settings so they persist. */
    fun saveWeek() {
        // Drops the plan because it was built from the earlier settings.
        plan = null
        persist()
    }
}
