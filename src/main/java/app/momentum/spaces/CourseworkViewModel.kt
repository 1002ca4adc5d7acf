package app.momentum.spaces

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.Coursework
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import app.momentum.account.UniPerson
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coursework for students and for the teachers who mark it.
 *
 * The role is confirmed by the core each time this is opened.
 */
class CourseworkViewModel(app: Application) : AndroidViewModel(app) {

    private var client: TimetableClient? = null
    internal var userId = ""

    var mode by mutableStateOf<String?>(null)
    var org by mutableStateOf<UniOrg?>(null); private set
    var role by mutableStateOf<String?>(null); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    // Student.
    var items by mutableStateOf<List<Coursework.Item>>(emptyList()); private set

    // Teacher.
    var classes by mutableStateOf<List<UniClass>>(emptyList()); private set
    var classId by mutableStateOf<String?>(null); private set
    var students by mutableStateOf<List<UniPerson>>(emptyList()); private set
    var assignments by mutableStateOf<List<Coursework.Assignment>>(emptyList()); private set
    var subs by mutableStateOf<List<Coursework.Submission>>(emptyList()); private set

    val today: LocalDate get() = LocalDate.now()

    fun bind(userId: String, name: String, token: () -> String?) {
        myName = name
        // The same user keeps the client and loaded state. Only the name is refreshed, and a new
        // user resets the mode and all loaded data.
        if (this.userId == userId && client != null) return
        this.userId = userId
        client = TimetableClient(CoreClient(BuildConfig.CORE_ORIGIN), token)
        mode = null
        items = emptyList()
        org = null
        role = null
        classes = emptyList()
        classId = null
        students = emptyList()
        assignments = emptyList()
        subs = emptyList()
    }

    internal var myName = ""

    /**
     * Failures that are not CoreError get a fixed message.
     */
    internal fun message(e: Throwable): String =
        (e as? CoreError)?.message ?: "Momentum couldn't be reached. Try again."

    /** Deterministic name-based UUID for the given text. */
    private fun id(text: String) =
        UUID.nameUUIDFromBytes(text.toByteArray(Charsets.UTF_8)).toString()

    /** Opens the student or the marking view after the core confirms the role. */
    fun open(asRole: String) {
        // The mode switches before the core answers. Any role other than "student" opens the
        // marking view.
        mode = if (asRole == "student") "mine" else "marking"
        error = null
        notice = null
        // When bind has not run, only the mode changes and nothing loads.
        val client = client ?: return
        loading = true
        viewModelScope.launch {
            try {
                // Only the first university returned is used.
                val uni = client.universities().firstOrNull()
                    ?: throw CoreError(404, "You're not in a university on Momentum yet.")
                val actual = client.roles(uni.id)
                // The role must be one the core has granted.
                if (asRole !in actual) throw CoreError(403, "Your university hasn't given you this role.")
                org = uni
                role = asRole
                classes = client.classes(uni.id, asRole)
                // A teacher reopening keeps the class picked before if it is still listed.
                // Otherwise the first class is picked, and with no classes nothing is loaded.
                if (asRole == "student") reloadMine() else classId?.takeIf { id -> classes.any { it.id == id } }
                    ?.let { pickNow(it) } ?: classes.firstOrNull()?.id?.let { pickNow(it) }
            } catch (e: Throwable) {
                error = message(e)
            }
            // Cleared after the catch so a failure still ends the loading state.
            loading = false
        }
    }

    private suspend fun reloadMine() {
        val client = client ?: return
        val orgId = org?.id ?: return
        // Assignments of every class, then the submissions of each, one after another.
        val theirAssignments = classes.flatMap { client.assignments(orgId, "student", it) }
        // One request per class, then one per assignment, so the calls grow with the number of
        // assignments.
        val theirSubs = theirAssignments.flatMap { client.submissions(orgId, "student", it.id) }
        items = Coursework.forStudent(theirAssignments, theirSubs, today)
    }

    private var pickJob: Job? = null

    /** Loads the roster, assignments and submissions of another class. */
    fun pickClass(id: String) {
        loading = true
        pickJob?.cancel()
        pickJob = viewModelScope.launch {
            try { pickNow(id) } catch (e: Throwable) {
                if (e is CancellationException) throw e
                error = message(e)
            }
            loading = false
        }
    }

    private suspend fun pickNow(id: String) {
        val client = client ?: return
        val orgId = org?.id ?: return
        val r = role ?: return
        classId = id
        // An id not in classes throws here. pickClass then shows the generic message.
        val uc = classes.first { it.id == id }
        students = client.members(orgId, r, id).filter { it.role == "student" }.sortedBy { it.name }
        // Titles are ordered case-insensitively, and the id breaks ties so equal titles keep a
        // stable order.
        assignments = client.assignments(orgId, r, uc)
            .sortedWith(compareBy<Coursework.Assignment> { it.title.lowercase() }.thenBy { it.id })
        // Submissions of each assignment, one after another.
        subs = assignments.flatMap { client.submissions(orgId, r, it.id) }
    }

    // --- Export to the system share sheet ------------------------------------

    var busy by mutableStateOf(false); internal set

    /** Shares the mark book of the open class. */
    fun shareClassReport(start: (Intent) -> Unit) {
        val c = client ?: return
        val o = org ?: return
        val r = role ?: return
        val id = classId ?: return
        val uc = classes.firstOrNull { it.id == id } ?: return
        busy = true
        error = null
        // The roster, assignments and submissions come from the last class load, not a
        // fresh fetch; the report shows any failure as the error and clears busy.
        viewModelScope.launch { shareClassReport(start, c, o, r, id, uc) }
    }

    /** Shares a student's own marks across their classes. */
    fun shareMyReport(start: (Intent) -> Unit) {
        val client = client ?: return
        val o = org ?: return
        busy = true
        error = null
        // Built from the loaded items; the report shows any failure as the error and clears busy.
        viewModelScope.launch { CourseworkShareMyReport(start, this@CourseworkViewModel, o, client)() }
    }

    fun stats(a: Coursework.Assignment) =
        Coursework.stats(a, students.map { it.userId }, subs)

    /**
     * "Student" is shown for ids missing from the loaded roster.
     */
    fun nameOf(id: String): String = students.firstOrNull { it.userId == id }?.name ?: "Student"

    // --- Students ------------------------------------------------------------

    fun submit(item: Coursework.Item, type: String, content: String) {
        val client = client ?: return
        val orgId = org?.id ?: return
        // Blank answers are refused without a request. The content is trimmed when sent.
        if (content.isBlank()) {
            error = "Write your answer or paste a link first."
            return
        }
        busy = true
        error = null
        viewModelScope.launch {
            try {
                // Same key for the same assignment, user and revision.
                val key = id("submit:${item.a.id}:$userId:${item.mine?.revision ?: 0}")
                client.submit(orgId, key, item.a.id, type, content.trim(), item.mine?.revision ?: 0)
                reloadMine()
                notice = "Handed in: ${item.a.title}."
            } catch (e: Throwable) {
                error = message(e)
            }
            busy = false
        }
    }

    // --- Teachers ------------------------------------------------------------

    fun review(s: Coursework.Submission, accept: Boolean, grade: String, feedback: String) {
        val client = client ?: return
        val orgId = org?.id ?: return
        val r = role ?: return
        // Asking for changes needs feedback. Accepting may leave both grade and feedback blank.
        if (!accept && feedback.isBlank()) {
            error = "Say what to change, so the student knows."
            return
        }
        busy = true
        error = null
        viewModelScope.launch {
            try {
                // One key per submission revision, so reviewing the same revision again reuses it.
                val key = id("review:${s.id}:${s.revision}")
                client.review(
                    orgId, r, key, s.id, s.revision,
                    if (accept) "accepted" else "changes_requested",
                    grade.trim(), feedback.trim(),
                )
                // The open class is reloaded so the new status and grade show.
                classId?.let { pickNow(it) }
                notice = if (accept) "Marked ${nameOf(s.studentId)}: ${grade.ifBlank { "accepted" }}."
                else "Asked ${nameOf(s.studentId)} for changes."
            } catch (e: Throwable) {
                error = message(e)
            }
            busy = false
        }
    }

}
