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
import app.momentum.account.Records
import app.momentum.account.RecordsClient
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import app.momentum.account.UniPerson

import java.time.LocalDate
import java.util.UUID

import kotlinx.coroutines.launch

/** Session state for taking and reading the attendance register. */
class AttendanceViewModel(app: Application) : AndroidViewModel(app) {

    private var client: TimetableClient? = null
    private var records: RecordsClient? = null
    private var userId = ""
    /** userId -> roll number for the open class. */
    var rolls by mutableStateOf<Map<String, String>>(emptyMap()); private set

    /** Bind once the signed-in user is known; re-binding with a new account resets. */
    fun bind(userId: String, token: () -> String) {
        // The same user with a client already built keeps its state, and the new token provider is
        // ignored.
        if (this.userId == userId && client != null) return
        this.userId = userId
        CoreClient(BuildConfig.CORE_ORIGIN).also {
            client = TimetableClient(it, token)
            records = RecordsClient(it, token)
        }
        // Drops the previous account's university, classes and marks.
        mode = null; org = null; classes = emptyList(); mine = emptyList()
        students = emptyList(); marks = emptyList(); role = null; rolls = emptyMap()
    }

    var error by mutableStateOf<String?>(null)
    /** Confirmation line shown after saving, or when nothing changed. */
    var notice by mutableStateOf<String?>(null)

    // classes and the register
    var classes by mutableStateOf<List<UniClass>>(emptyList()); private set
    var classId by mutableStateOf<String?>(null); private set
    var students by mutableStateOf<List<UniPerson>>(emptyList()); private set
    var marks by mutableStateOf<List<Attendance.Mark>>(emptyList()); private set

    /** The date being registered (ISO). Defaults today. */
    var date by mutableStateOf(LocalDate.now().toString()); private set
    /** In-progress register, built from the loaded marks + date as you tap. */
    val register = mutableStateMapOf<String, String>()

    /** When saving, how far along: done / total. */
    var saving by mutableStateOf<Pair<Int, Int>?>(null); private set

    var mode by mutableStateOf<String?>(null) // null | "register" | "mine"

    fun set(studentId: String, status: String) {
        // Statuses outside Attendance.STATES are ignored.
        if (status in Attendance.STATES) register[studentId] = status
    }

    /**
     * An untapped row is treated as "present" before advancing.
     */
    fun cycle(studentId: String) { register[studentId] = Attendance.next(register[studentId] ?: "present") }

    fun allPresent() { for (s in students) register[s.userId] = "present" }

    /** Fill the register from saved marks for the viewed date. */
    private fun fill() {
        register.clear()
        register.putAll(Attendance.register(students.map { it.userId }, marks, date))
    }

    /** Move the viewed date by [days], never into the future. */
    fun shiftDate(days: Long) {
        val next = LocalDate.parse(date).plusDays(days)
        // Today is allowed; any later date is ignored.
        if (next.isAfter(LocalDate.now())) return
        date = next.toString(); fill()
    }

    /** Whether [date] already has marks. */
    val alreadyMarked: Boolean get() = marks.any { it.date == date }

    /** Save the register — one idempotent mark per student (changed rows only),
     *  progress shown. Safe to re-tap after a partial failure. */
    fun save() {
        val c = client ?: return; val oid = org?.id ?: return
        val r = role ?: return; val cls = classId ?: return
        // Only one save runs at a time; saving stays non-null until the loop ends.
        if (saving != null) return
        // A student never tapped is saved as "present".
        val list = students.map { it.userId to (register[it.userId] ?: "present") }
        val existing = marks.filter { it.date == date }.associate { it.studentId to it.status }
        // Only rows whose status differs from the saved mark for this date are sent. A student
        // with no saved mark counts as changed even when left at "present".
        val changed = list.filter { existing[it.first] != it.second }
        if (changed.isEmpty()) { notice = "Nothing changed for $date."; return }
        error = null; notice = null
        viewModelScope.launch {
            try {
                changed.forEachIndexed { i, (sid, st) ->
                    saving = i to changed.size
                    // The id is a name-based UUID of class, student, date and status, so
                    // re-sending the same status for the same day reuses the same id, while a
                    // different status gets a new one.
                    c.mark(oid, r, UUID.nameUUIDFromBytes("register:$cls:$sid:$date:$st".toByteArray()).toString(), cls, sid, date, st)
                }
                // Marks are reloaded only after every row succeeds. After a failure the next Save
                // compares against the old marks and re-sends the earlier rows too.
                marks = c.attendance(oid, r, cls)
                fill()
                // The counts cover every student in the register, not just the changed rows.
                notice = "Saved for ${list.size} students · ${list.count { it.second == "absent" }} absent."
            } catch (e: Throwable) {
                error = "${message(e)} Tap Save again to finish; marks already saved stay as they are."
            }
            // Cleared on success and failure alike, so Save can be tapped again.
            saving = null
        }
    }

    // university, role and the student's own marks
    var org by mutableStateOf<UniOrg?>(null); private set
    var role by mutableStateOf<String?>(null); private set
    var loading by mutableStateOf(false); private set
    var mine by mutableStateOf<List<Pair<UniClass, List<Attendance.Mark>>>>(emptyList()); private set

    fun open(asRole: String) {
        mode = if (asRole == "student") "mine" else "register"
        error = null; notice = null
        val c = client ?: return
        loading = true
        viewModelScope.launch {
            var picked = false
            try {
                // Only the first university returned is used.
                val current = c.universities().firstOrNull()
                    ?: throw CoreError(404, "You're not in a university on Momentum yet.")
                // The requested role must be one the user holds in this university.
                val held = c.roles(current.id)
                val verified = if (asRole in held) asRole
                    else throw CoreError(403, "Your university hasn't given you this role.")
                org = current; role = verified
                val list = c.classes(current.id, verified)
                classes = list
                if (verified != "student") {
                    // Keep the selected class across a refresh when it still exists.
                    (classId?.takeIf { id -> list.any { it.id == id } }
                        ?: list.firstOrNull()?.id)?.let { pick(it); picked = true }
                } else {
                    mine = list.map { it to c.attendance(current.id, verified, it.id) }
                }
            } catch (e: Throwable) { error = message(e) }
            // A picked class's register clears it once that has loaded.
            if (!picked) loading = false
        }
    }

    fun pick(id: String) {
        val c = client ?: return; val oid = org?.id ?: return; val r = role ?: return
        classId = id; loading = true; error = null
        viewModelScope.launch {
            try {
                // Roll numbers are loaded first; students are sorted by them.
                val rl = try { records?.marks(oid, r, id)?.rollNos.orEmpty() } catch (_: Throwable) { emptyMap() }
                val st = c.members(oid, r, id).filter { it.role == "student" }
                    .sortedWith(compareBy({ rl[it.userId] == null }, { rl[it.userId]?.let(Records::sortKey) }, { it.name.lowercase() }))
                val mk = c.attendance(oid, r, id)
                // A class picked since this load began owns the register.
                if (classId != id) return@launch
                rolls = rl; students = st; marks = mk
                fill()
            } catch (e: Throwable) { if (classId == id) error = message(e) }
            if (classId == id) loading = false
        }
    }

    fun nameOf(id: String) = students.firstOrNull { it.userId == id }?.name ?: "Student"
    val summaries: Map<String, Attendance.Summary> get() = Attendance.byStudent(marks)

    /**
     * Any error other than CoreError is reported as unreachable.
     */
    private fun message(e: Throwable) = (e as? CoreError)?.message ?: "Momentum couldn't be reached. Try again."
}
