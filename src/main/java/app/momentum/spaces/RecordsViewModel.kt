/*
 * Holds the Compose-observable state and actions for four university screens: joining with a code,
 * admin student records, marks entry, and a student's own results. bind must run first, because it
 * builds the two network clients and resets all screen state. Each open call clears the previous
 * screen through close. start then finds the caller's first university and a permitted role,
 * stores them in org and role, and loads that screen's data. Later actions read org, role and the
 * picked class from this shared state, run on viewModelScope, and report back through error and
 * notice while loading or busy is set.
 */
package app.momentum.spaces

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ClassMarks
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.CourseMeta
import app.momentum.account.GradingRules
import app.momentum.account.Joined
import app.momentum.account.MyResults
import app.momentum.account.Records
import app.momentum.account.RecordsClient
import app.momentum.account.Results
import app.momentum.account.StudentRecord
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import app.momentum.account.UniPerson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * University screens: joining with a code, student records, marks entry and results.
 */
class RecordsViewModel(app: Application) : AndroidViewModel(app) {
    var mode by mutableStateOf<String?>(null)             // join | records | marks | results
    /**
     * loading is set while a screen or class is being fetched; busy is set while a write is
     * running.
     */
    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    /**
     * error holds the last failure message shown to the user, and notice holds the last success
     * message; the open calls clear both.
     */
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    /** Called after a join code is accepted. */
    var onJoined: () -> Unit = {}

    // ── Session scope ─────────────────────────────────────────────
    var org by mutableStateOf<UniOrg?>(null); private set
    var role by mutableStateOf<String?>(null); private set
    /**
     * Stays empty until bind gives it a user id; saveMarks compares each student against it
     * through myId.
     */
    private var uid = ""
    val myId: String get() = uid

    /**
     * Both clients stay null until bind, which always sets them together. That is why the load
     * callbacks and later calls can use !! once org has been set by start.
     */
    private var uni: TimetableClient? = null
    private var api: RecordsClient? = null
    fun bind(userId: String, token: () -> String) {
        // Binding the same user again keeps the existing clients and screen state. A new user gets
        // fresh clients and a full reset through close.
        if (uid == userId && api != null) return
        uid = userId
        val core = CoreClient(BuildConfig.CORE_ORIGIN)
        uni = TimetableClient(core, token)
        api = RecordsClient(core, token)
        close()
    }

    /**
     * Only a CoreError's own message reaches the user. Any other throwable, or a CoreError whose
     * message is null, gets the generic text.
     */
    private fun msg(t: Throwable) =
        (t as? CoreError)?.message ?: "Momentum couldn't be reached. Try again."

    /**
     * Every write call gets a fresh random UUID string, so no two calls ever send the same value.
     */
    private fun seed() = UUID.randomUUID().toString()

    /**
     * Resets every screen's input, output and unsaved edits. It also deletes the join-codes folder
     * in the cache directory, so nothing written there outlives the screen.
     */
    fun close() {
        mode = null; error = null; notice = null
        joined = null; code = ""
        codes = emptyList(); importText = ""
        marks = null; edits.clear()
        results = null
        // Cached join-code files are removed along with the screen state.
        File(getApplication<Application>().cacheDir, "join-codes").deleteRecursively()
    }

    /** Resolve the university + the caller's role for a surface. */
    private fun start(m: String, any: Set<String>, preferred: String, then: suspend (UniOrg, String) -> Unit) {
        // mode is set before the client check, so without a bound client the screen opens but
        // nothing loads and loading stays false.
        mode = m; error = null; notice = null
        val client = uni ?: return
        loading = true
        viewModelScope.launch {
            try {
                // Only the first university in the list is used.
                val u = client.universities().firstOrNull()
                    ?: throw CoreError(404, "You're not in a university on Momentum yet.")
                val roles = client.roles(u.id)
                // The preferred role wins only if it is both allowed here and held by the user.
                // Otherwise the first allowed role the user holds is taken, in the order of any.
                // For example, with allowed set teacher, head, admin, preferred student, and held
                // roles admin and teacher, the result is teacher.
                val r = when {
                    preferred in any && preferred in roles -> preferred
                    else -> any.firstOrNull { it in roles }
                } ?: throw CoreError(403, "This isn't available in your university role.")
                // org and role are stored before the callback runs, so reloads and later actions
                // can read them. A failure inside the callback still lands in error.
                org = u; role = r
                then(u, r)
            } catch (e: Throwable) { error = msg(e) } finally { loading = false }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Joining (any signed-in user)
    // ══════════════════════════════════════════════════════════════

    var joined by mutableStateOf<Joined?>(null); private set

    var code by mutableStateOf("")

    /**
     * close runs before mode is set, because close clears mode.
     */
    fun openJoin() { close(); mode = "join" }

    fun join() {
        val client = api ?: return
        // The code format is checked on the device, so a malformed code never reaches the server.
        if (!Records.looksLikeCode(code)) {
            error = "Type the 12-letter code from your college, like K7QM-4XPA-9RTW."; return
        }
        busy = true; error = null
        viewModelScope.launch {
            runCatching { client.join(seed(), code) }
                .onSuccess {
                    joined = it
                    // The code is only cleared on success, so after a failure the user can correct
                    // what they typed.
                    code = ""
                    onJoined()
                }
                .onFailure { error = msg(it) }
            busy = false
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Admin: records + batch import
    // ══════════════════════════════════════════════════════════════

    var records by mutableStateOf<List<StudentRecord>>(emptyList()); private set
    var classes by mutableStateOf<List<UniClass>>(emptyList()); private set
    var search by mutableStateOf("")

    var importText by mutableStateOf("")

    /** New join codes from the last import or reissue; cleared on close. */
    var codes by mutableStateOf<List<Pair<Records.Row, String>>>(emptyList()); private set

    fun openRecords() {
        close()
        // Only the admin role can open records. The callback loads the records, the classes and
        // the grading rules one after another, so the first failure stops the rest and shows an
        // error.
        start("records", setOf("admin"), "admin") { u, r ->
            records = api!!.records(u.id, r)
            classes = uni!!.classes(u.id, r)
            rules = api!!.gradingRules(u.id, r)
        }
    }

    private suspend fun reloadRecords() {
        val u = org ?: return
        // Always reloads with the admin role, since only the records screen's actions call this.
        records = api!!.records(u.id, "admin")
    }

    fun importList() {
        val client = api ?: return
        val u = org ?: return
        // Records.parse splits the text into accepted rows and a list of problem messages. When
        // nothing is accepted, the first problem is shown in place of the generic hint.
        val parsed = Records.parse(importText)
        if (parsed.rows.isEmpty()) {
            error = parsed.problems.firstOrNull()
                ?: "Paste the list: roll number, name, programme, batch — one student per line."
            return
        }
        busy = true; error = null
        viewModelScope.launch {
            try {
                // Roll numbers already here are skipped silently, so a re-paste of the list
                // is safe. Anything else that stopped us is shown, not swallowed.
                val known = records.map { it.rollNo }.toSet()
                // A join code is generated on the device for each new row before anything is sent.
                val rows = parsed.rows.filter { it.rollNo !in known }
                    .map { it to Records.newCode() }
                if (rows.isEmpty()) {
                    throw CoreError(409, "Everyone in this list is already added.")
                }
                var total = 0
                val already = mutableListOf<String>()
                val sent = mutableListOf<Pair<Records.Row, String>>()
                // Rows are sent in batches of at most 500. For example, 1,200 new rows go out as
                // 500, 500 and 200.
                for (batch in rows.chunked(500)) {
                    // Each batch returns the number added and the roll numbers the server already
                    // had. Those numbers accumulate in already across batches.
                    val result = client.import(u.id, seed(), batch)
                    total += result.first
                    already += result.second
                    // Codes for rows each batch added are kept as soon as it is accepted, so a
                    // later failure still leaves them to share.
                    sent += batch.filter { it.first.rollNo !in already }
                    codes = sent.toList()
                }
                // After all batches succeed, the shown codes are every new row the server did not
                // report as already present.
                codes = rows.filter { it.first.rollNo !in already }
                importText = ""
                reloadRecords()
                // Worked example: 5 parsed rows, 2 already in records, so 3 are sent. If the
                // server reports 1 of those as present, skipped is 1 + (5 − 3) = 3. Problem lines
                // are counted separately in bad.
                val skipped = already.size + (parsed.rows.size - rows.size)
                val bad = parsed.problems.size
                notice = buildString {
                    append(if (total == 1) "Added 1 student." else "Added $total students.")
                    if (skipped > 0) append(" $skipped already here.")
                    if (bad > 0) append(" $bad lines skipped.")
                    append(" Share the codes now: they can't be shown again.")
                }
            } catch (e: Throwable) { error = msg(e) } finally { busy = false }
        }
    }

    fun reissue(r: StudentRecord) {
        val client = api ?: return
        val u = org ?: return
        busy = true; error = null
        viewModelScope.launch {
            try {
                // The replacement code is generated on the device and sent with the roll number.
                // After the reload, it becomes the only entry in codes.
                val c = Records.newCode()
                client.reissue(u.id, seed(), r.rollNo, c)
                reloadRecords()
                codes = listOf(Records.Row(r.rollNo, r.name,
                    r.programme, r.batch) to c)
                notice = "New code for ${r.rollNo}. The old one no longer works."
            } catch (e: Throwable) { error = msg(e) } finally { busy = false }
        }
    }

    fun unlink(r: StudentRecord, reason: String) {
        val client = api ?: return
        val u = org ?: return
        // An unlink needs a non-blank reason, and that reason is sent to the server with the roll
        // number.
        if (reason.isBlank()) { error = "Say why this roll number is being unlinked."; return }
        busy = true; error = null
        viewModelScope.launch {
            try {
                client.unlink(u.id, seed(), r.rollNo, reason)
                reloadRecords()
                notice = "${r.rollNo} is unlinked. Give them a new code to link again."
            } catch (e: Throwable) { error = msg(e) } finally { busy = false }
        }
    }

    // ── Class enrolment ──────────────────────────────────────────

    var enrolClass by mutableStateOf<String?>(null)
    var enrolFrom by mutableStateOf("")
    var enrolTo by mutableStateOf("")

    /** One action puts a range of roll numbers into a class. */
    fun enrol() {
        val client = api ?: return
        val u = org ?: return
        // Checks run in order: a class must be chosen, then both roll numbers must pass
        // Records.validRoll.
        val cls = enrolClass ?: run { error = "Choose a class."; return }
        val a = enrolFrom.trim().uppercase()
        // A blank last roll number means a range of one. For example, from " cs21-004 " and a
        // blank to give CS21-004 to CS21-004.
        val b = enrolTo.trim().uppercase().ifBlank { a }
        if (!Records.validRoll(a) || !Records.validRoll(b)) {
            error = "Type the first and last roll numbers."; return
        }
        busy = true; error = null
        viewModelScope.launch {
            try {
                // The server reports students enrolled now and roll numbers that will be enrolled
                // once they join.
                val (enrolled, pending) = client.enrol(u.id, seed(), cls, a, b)
                reloadRecords()
                // If the class id is not in the loaded classes, the notice says "the class"
                // instead of a name.
                val className = classes.firstOrNull { it.id == cls }?.name ?: "the class"
                notice = when {
                    enrolled + pending == 0 -> "No roll numbers from $a to $b."
                    pending > 0 -> "$className: $enrolled added now, $pending when they join."
                    else -> "$className: $enrolled added now."
                }
            } catch (e: Throwable) { error = msg(e) } finally { busy = false }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Grading rules (admin)
    // ══════════════════════════════════════════════════════════════

    var rules by mutableStateOf<GradingRules?>(null); private set

    fun saveRules(next: GradingRules) {
        val client = api ?: return
        val u = org ?: return
        // Bands must fall from highest to lowest and end on a 0-point grade from 0%.
        val scale = next.scale
        // Needs at least two bands with strictly falling minPercent. For example, 90, 75, 40, 0
        // passes, while 90, 90, 0 fails on the repeat, and a single band fails on size.
        val decreasing = scale.bands.size >= 2 && scale.bands.zipWithNext()
            .all { (a, b) -> b.minPercent < a.minPercent }
        val floor = scale.bands.lastOrNull()
        // The last band must start at 0% and give 0 points, or nothing is sent.
        if (!decreasing || floor == null || floor.minPercent != 0 || floor.points != 0) {
            error = "List grades from highest to lowest; the last one is the fail grade " +
                "(0 points, from 0%)."
            return
        }
        busy = true; error = null
        viewModelScope.launch {
            try {
                val saved = client.saveGradingRules(u.id, seed(), next)
                // rules is only replaced by what the server returns, never by the unsaved input.
                rules = saved
                notice = "Grading rules saved. Results published before keep the grades they were given."
            } catch (e: Throwable) { error = msg(e) } finally { busy = false }
        }
    }

    fun shareCodes(start: (Intent) -> Unit) {
        val u = org ?: return
        // Nothing is shared without an org and at least one code. The captured org and list go to
        // shareCodesTask.
        val list = codes.takeIf { it.isNotEmpty() } ?: return
        viewModelScope.launch { shareCodesTask(start, u, list) }
    }

    var markClasses by mutableStateOf<List<UniClass>>(emptyList()); private set
    var klass by mutableStateOf<UniClass?>(null); private set
    var students by mutableStateOf<List<UniPerson>>(emptyList()); private set

    // Marks entry loads the grading rules too, so previews use the university's scale.
    fun openMarks(asRole: String) {
        close()
        // asRole is only a preference. If the user lacks it, start takes the first of teacher,
        // head or admin they hold. The first class loaded is picked automatically, if there is
        // one.
        start("marks", setOf("teacher", "head", "admin"), asRole) { u, r ->
            markClasses = uni!!.classes(u.id, r)
            rules = api!!.gradingRules(u.id, r)
            markClasses.firstOrNull()?.let { pickLoaded(u, r, it) }
        }
    }

    private suspend fun pickLoaded(u: UniOrg, r: String, c: UniClass) {
        // Unsaved edits belong to one class, so they are dropped whenever a class is picked.
        klass = c; edits.clear()
        // Only members whose role is student are listed for marks entry.
        students = uni!!.members(u.id, r, c.id).filter { it.role == "student" }
        course = api!!.course(u.id, r, c.id)
        // Marks must load before the sort, because the sort reads roll numbers from marks.rollNos.
        marks = api!!.marks(u.id, r, c.id)
        // Sort by roll number; anyone without one goes after the rest, by name.
        students = students.sortedWith(compareBy(
            { Records.sortKey(marks?.rollNos?.get(it.userId) ?: ("~" + it.name)) },
        ))
    }

    fun pick(k: UniClass) {
        val u = org ?: return
        val r = role ?: return
        loading = true; error = null; notice = null
        viewModelScope.launch {
            // Uses loading rather than busy, because picking a class is a read.
            try { pickLoaded(u, r, k) }
            catch (e: Throwable) { error = msg(e) } finally { loading = false }
        }
    }

    var course by mutableStateOf<CourseMeta?>(null); private set

    fun saveCourse(m: CourseMeta) {
        val u = org ?: return
        val r = role ?: return
        val c = klass ?: return
        busy = true; error = null
        viewModelScope.launch {
            try {
                // Course settings are saved for the picked class with the current role. The
                // server's copy becomes course and feeds later previews and checks.
                val saved = api!!.saveCourse(u.id, r, seed(), c.id, m)
                course = saved
                notice = "Saved: ${saved.credits} credits, internal ${saved.internalMax} " +
                    "+ exam ${saved.externalMax}."
            } catch (e: Throwable) { error = msg(e) } finally { busy = false }
        }
    }

    var marks by mutableStateOf<ClassMarks?>(null); private set

    /** Unsaved edits keyed by student id: (internal, exam, absent). */
    val edits: SnapshotStateMap<String, Triple<String, String, Boolean>> = mutableStateMapOf()

    fun typed(studentId: String): Triple<String, String, Boolean> {
        // Unsaved text wins over saved marks. For a student with neither, the fields start blank
        // and present.
        edits[studentId]?.let { return it }
        val saved = marks?.marks?.get(studentId)
            ?: return Triple("", "", false)
        return Triple(Results.fmt(saved.internal), saved.external?.let(Results::fmt) ?: "", saved.absent)
    }

    fun changed(studentId: String): Boolean {
        val e = edits[studentId] ?: return false
        // A student with no saved row counts as changed once anything is typed or absent is
        // ticked.
        val saved = marks?.marks?.get(studentId)
            ?: return e.first.isNotBlank() || e.second.isNotBlank() || e.third
        val from = Results.fmt(saved.internal)
        val fromExt = saved.external?.let(Results::fmt) ?: ""
        // The edit is compared against the same formatted text that typed shows. Retyping exactly
        // what was saved therefore counts as unchanged.
        return e != Triple(from, fromExt, saved.absent)
    }

    /** The grade for what's typed, or null while it can't be graded yet. */
    fun preview(studentId: String): Results.Graded? {
        // Without course settings there is nothing to grade against.
        val course = course ?: return null
        val (i, e, absent) = typed(studentId)
        val a = i.toDoubleOrNull() ?: return null
        // An absent student is graded with no exam mark. Otherwise an unparsable exam entry hides
        // the preview.
        val b = if (absent) null else (e.toDoubleOrNull() ?: return null)
        // Falls back to Results.UGC when no grading rules have loaded.
        return Results.grade(Results.Marks("", course.credits, a, course.internalMax, b, course.externalMax),
            rules?.scale ?: Results.UGC)
    }

    private fun validate(studentId: String): String? {
        val course = course ?: return "Set this course's credits and marks split first."
        val (i, e, absent) = typed(studentId)
        val name = students.firstOrNull { it.userId == studentId }?.name ?: "a student"
        fun ok(v: Double?, max: Int) = v != null && v in 0.0..max.toDouble() &&
            Math.round(v * 2).toDouble() == v * 2 // halves only
        if (!ok(i.toDoubleOrNull(), course.internalMax))
            return "$name: internal marks must be 0 to ${course.internalMax} (halves allowed)."
        // The exam mark is only checked when the student is not marked absent.
        if (!absent && !ok(e.toDoubleOrNull(), course.externalMax))
            return "$name: exam marks must be 0 to ${course.externalMax}, or mark them absent."
        return null
    }

    /** Save (or correct) everything that changed in one pass. */
    fun saveMarks(reason: String? = null) {
        val u = org ?: return
        val r = role ?: return
        val c = klass ?: return
        // The signed-in user's own row is never saved from here.
        val ids = students.map { it.userId }
            .filter { changed(it) && it != myId }
        if (ids.isEmpty()) { notice = "Nothing new to save."; return }
        // Check every row before writing any.
        ids.firstNotNullOfOrNull { validate(it) }?.let { error = it; return }
        busy = true; error = null
        viewModelScope.launch {
            var saved = 0
            try {
                for (id in ids) {
                    val (i, e, absent) = typed(id)
                    // Each student is saved in its own call, with the revision of their saved row,
                    // or 0 if none exists. A non-null reason is passed through for corrections.
                    api!!.saveMarks(u.id, r, seed(), c.id, id,
                        i.toDouble(), if (absent) null else e.toDouble(), absent,
                        marks?.marks?.get(id)?.revision ?: 0,
                        reason)
                    saved++
                    edits.remove(id)
                }
            } catch (e: Throwable) { error = msg(e) }
            // Reload even after a failure part-way; a failed reload is ignored.
            runCatching { marks = api!!.marks(u.id, r, c.id) }
            // A part-way failure can show both the error and a notice counting the rows that did
            // save.
            if (saved > 0) {
                notice = when {
                    reason != null -> "Corrected $saved and republished."
                    saved == 1 -> "Saved marks for 1 student."
                    else -> "Saved marks for $saved students."
                }
            }
            busy = false
        }
    }

    fun publish() {
        val u = org ?: return
        val r = role ?: return
        val c = klass ?: return
        busy = true; error = null
        viewModelScope.launch {
            try {
                // Publish returns the number of rows and how many passed. Marks are then reloaded
                // so the screen shows the published state.
                val (rows, passed) = api!!.publish(u.id, r, seed(), c.id)
                marks = api!!.marks(u.id, r, c.id)
                // Only the part of the class name before " · " is shown; a name without that
                // separator is shown whole.
                notice = "Published ${c.name.substringBefore(" · ")}: $passed of $rows passed. " +
                    "Students can see their grades now."
            } catch (e: Throwable) { error = msg(e) } finally { busy = false }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Student: results + grade sheet
    // ══════════════════════════════════════════════════════════════

    var results by mutableStateOf<MyResults?>(null); private set

    fun openResults() {
        close()
        // Only the student role can open results. The loaded results are the caller's own.
        start("results", setOf("student"), "student") { u, _ ->
            results = api!!.myResults(u.id)
        }
    }

    fun shareGradeSheet(start: (Intent) -> Unit) {
        val u = org ?: return
        // Needs both an org and loaded results. These are captured and passed to gradeSheetTask
        // with the start callback.
        val mine = results ?: return
        viewModelScope.launch { gradeSheetTask(start, mine, u) }
    }

}
