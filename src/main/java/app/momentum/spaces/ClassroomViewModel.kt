/*
 * Holds one screen state in `step` (Enter, Choose, Live or Ended) and moves it forward as the
 * teacher looks up a board code, picks a class and subject, approves the board, and then follows
 * the live class. Each public action first checks which step subtype is current and does nothing
 * if it is the wrong one. Network calls run in viewModelScope through `core`, using a token read
 * fresh on every access. A single polling job in `follow` is replaced by `watch` and cancelled by
 * `end` and `back`. `record` and the poll loop share `sentAt` and the `sent` field to time a tap's
 * feedback.
 */
package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.SessionVault
import app.momentum.design.tr
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Drives the teacher's side of a classroom board through the
 * /api/v2/classroom endpoints with the signed-in account's token:
 *
 *   1. the teacher types (or opens) the code shown on the board,
 *   2. the app looks the code up and offers the teacher's own classes
 *      with a subject,
 *   3. one tap approves the board for the chosen class,
 *   4. a live panel (record controls, end) follows the class until it ends.
 */
class ClassroomViewModel(app: Application) : AndroidViewModel(app) {

    private val core = CoreClient(CORE_URL)
    /**
     * The vault is read on every access, so `signedIn` and `session()` reflect the stored token at
     * call time rather than a value cached at construction.
     */
    private val token: String? get() = SessionVault(getApplication<Application>(), CORE_URL).read()

    internal var step by mutableStateOf<ClassStep>(ClassStep.Enter()); private set

    var running by mutableStateOf<List<LiveClass>>(emptyList()); private set

    val signedIn get() = token != null
    /**
     * Without a token this throws a CoreError with status 401, which each caller's catch turns
     * into a shown message through `message(e)`.
     */
    private fun session(): String = token ?: throw CoreError(401, tr("Sign in to Momentum first."))

    init { refreshRunning() }

    private fun message(e: Throwable): String = when {
        // Only a 404 whose message begins with "Endpoint" gets the not-enabled text; any other 404
        // falls through to its own message.
        e is CoreError && e.status == 404 && e.message.orEmpty().startsWith("Endpoint") -> tr("Momentum Class isn't switched on for your college yet.")
        else -> e.message ?: tr("Something went wrong. Try again.")
    }

    /**
     * Failures are dropped, so `running` keeps its last value; a response without "items" yields
     * an empty list.
     */
    fun refreshRunning() {
        if (!signedIn) return
        viewModelScope.launch {
            runCatching { core.get("/api/v2/classroom/sessions/live", session()) }.onSuccess {
                val items = it.optJSONArray("items")
                // The range is empty when `items` is null, so `items!!` is only reached when the
                // array exists.
                running = (0 until (items?.length() ?: 0)).map { i -> LiveClass.from(items!!.getJSONObject(i)) }
            }
        }
    }

    /** Opens a board from a typed code or a momentum://board/ link. */
    fun open(text: String) {
        // `removePrefix` is case-sensitive, so only the all-lower and all-upper link forms are
        // stripped; a mixed-case prefix stays in the code and usually fails the length check in
        // `look`.
        val c = text.trim().removePrefix("momentum://board/").removePrefix("MOMENTUM://BOARD/")
        step = ClassStep.Enter(code = c)
        look(c)
    }

    fun typed(code: String) {
        val cur = step as? ClassStep.Enter ?: return
        // Normalises the input, so "ab c-12" becomes "ABC-12", capped at 16 characters; any
        // earlier error is cleared.
        step = cur.copy(code = code.uppercase().filter { it.isLetterOrDigit() || it == '-' }.take(16), error = null)
    }

    /** Step 1: look the code up, then fetch which classes this account may teach live. */
    fun look(code: String) {
        // Hyphens and spaces are stripped before the length check, so "ABC-DEF" becomes "ABCDEF"
        // (6) and passes; other characters are not filtered here.
        val c = code.uppercase(); val bare = c.replace("-", "").replace(" ", "")
        if (bare.length != 6 && bare.length != 12) {
            step = ClassStep.Enter(code, tr("Type the 6-letter code shown on the board."))
            return
        }
        step = ClassStep.Enter(code, busy = true)
        viewModelScope.launch {
            try {
                val board = JSONObject().put("code", bare)
                // The lookup runs before the class list; if it throws, the classes are never
                // fetched and the catch below shows the error.
                val looked = core.post("/api/v2/classroom/board/look", board, session())
                val boardName = looked.optString("board")
                val mine = core.get("/api/v2/classroom/my-classes", session())
                val items = mine.optJSONArray("classes")
                // A class without an "id" makes `getString` throw, which fails the whole lookup
                // through the catch.
                val classes = (0 until (items?.length() ?: 0)).map { i ->
                    val o = items!!.getJSONObject(i); val now = o.optJSONObject("now")
                    val subjects = o.optJSONArray("subjects")
                    TeachClass(
                        id = o.getString("id"), name = o.optString("name"),
                        university = o.optJSONObject("university")?.optString("name").orEmpty(),
                        department = o.optJSONObject("department")?.optString("name").orEmpty(),
                        course = o.optJSONObject("course")?.optString("name").orEmpty(),
                        semester = o.optJSONObject("semester")?.optString("name").orEmpty(),
                        subjects = (0 until (subjects?.length() ?: 0)).map { j -> subjects!!.getString(j) },
                        nowSubject = now?.optString("subject").orEmpty().ifBlank { null },
                        nowTime = now?.let { "${it.optString("start")}–${it.optString("end")}" },
                    )
                }
                if (classes.isEmpty()) {
                    step = ClassStep.Enter(code, tr("You aren't a teacher of any class in My Uni yet. Ask your college admin to add you to your classes."))
                    return@launch
                }
                val suggested = mine.optJSONObject("suggested")
                // The server's suggested class is preselected if it is in the list; otherwise the
                // first class is used. Its subject falls back to that class's first subject, then
                // to "".
                val pick = classes.find { it.id == suggested?.optString("classId") } ?: classes.first()
                step = ClassStep.Choose(
                    code = bare, board = boardName,
                    classes = classes, classId = pick.id,
                    subject = suggested?.optString("subject").orEmpty().ifBlank { pick.subjects.firstOrNull().orEmpty() },
                )
            } catch (e: Throwable) {
                step = ClassStep.Enter(code, message(e))
            }
        }
    }

    fun pick(classId: String) {
        val cur = step as? ClassStep.Choose ?: return
        val c = cur.classes.find { it.id == classId } ?: return
        // Switching class replaces any typed subject with that class's current subject, or its
        // first one.
        step = cur.copy(classId = classId, subject = c.nowSubject ?: c.subjects.firstOrNull().orEmpty(), error = null)
    }

    fun subject(text: String) {
        val cur = step as? ClassStep.Choose ?: return
        // Input is capped at 120 characters; an existing error is left as it is.
        step = cur.copy(subject = text.take(120))
    }

    /** Step 2: approve the board for the chosen class and subject, then follow the live class. */
    fun start() {
        val cur = step as? ClassStep.Choose ?: return
        val classId = cur.classId ?: return
        step = cur.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                val body = JSONObject().put("code", cur.code).put("classId", classId).put("subject", cur.subject)
                val res = core.post("/api/v2/classroom/board/approve", body, session())
                watch(LiveClass.from(res.getJSONObject("session")))
            } catch (e: Throwable) {
                // Restores the snapshot taken before the request, so subject edits made while it
                // ran are replaced.
                step = cur.copy(busy = false, error = message(e))
            }
        }
    }

    /** Polls the running class until it ends. */
    private var follow: Job? = null

    fun watch(c: LiveClass) {
        step = ClassStep.Live(c)
        // Cancelling the previous job keeps a single poll loop running.
        follow?.cancel()
        follow = viewModelScope.launch {
            // Starts from the class's rev and advances to each response's rev. A successful
            // response starts the next request at once; only failures wait 3000 ms.
            var since = c.rev
            while (isActive) {
                try {
                    val v = LiveClass.from(core.get("/api/v2/classroom/sessions/${c.id}?since=$since", session()))
                    since = v.rev
                    val cur = step as? ClassStep.Live
                    // Keep the previous receivedAt while the recording state and
                    // seconds are unchanged.
                    val fresh = cur?.cls?.let { prev ->
                        if (prev.recordingState == v.recordingState && prev.recordingSeconds == v.recordingSeconds)
                            v.copy(receivedAt = prev.receivedAt) else v
                    } ?: v
                    // Once the server reports the class is not live, the loop hands off to `ended`
                    // and stops.
                    if (!fresh.live) return@launch ended(fresh)
                    // A tap's feedback lasts until the recording state changes
                    // or the grace window runs out.
                    val sent = cur?.sent.takeIf {
                        // Tap feedback survives only while the state matches the previous poll and
                        // less than 8000 ms have passed since `sentAt`. A poll 5 s after the tap
                        // with an unchanged state keeps it; one at 9 s drops it.
                        cur != null && fresh.recordingState == cur.cls.recordingState &&
                            System.currentTimeMillis() - sentAt < SENT_GRACE_MS
                    }
                    // `ending` is carried over so a poll arriving during `end()` keeps its busy
                    // flag.
                    step = ClassStep.Live(fresh, ending = cur?.ending ?: false, sent = sent)
                } catch (e: CoreError) {
                    // A 404 or an unauthorized response ends following with no session id; other
                    // CoreErrors retry.
                    if (e.status == 404 || e.unauthorized) {
                        step = ClassStep.Ended(c.title, message(e)); return@launch
                    }
                    delay(3000) // the next poll retries
                } catch (_: Throwable) {
                    delay(3000)
                }
            }
        }
    }

    /**
     * Any `endedBy` value other than "board" or "expired" is worded as ended by the teacher; only
     * `end()` passes `review = true`.
     */
    private fun ended(v: LiveClass, review: Boolean = false) {
        val how = when (v.endedBy) {
            "board" -> tr("The class was ended on the board.")
            "expired" -> tr("The class ended after 4 hours.")
            else -> tr("You ended the class. The board has been cleared.")
        }
        step = ClassStep.Ended(v.title, "${how} ${tr("Screenshots synced: {0}.", v.synced)}", v.id, review)
        // Refreshed so the list of running classes no longer shows this one.
        refreshRunning()
    }

    fun end() {
        val cur = step as? ClassStep.Live ?: return
        step = cur.copy(ending = true, error = null)
        viewModelScope.launch {
            try {
                val lc = LiveClass.from(core.post("/api/v2/classroom/sessions/${cur.cls.id}/end", JSONObject(), session()))
                // Stops the poll loop so it stops replacing the Ended step with Live.
                follow?.cancel(); ended(lc, true)
            } catch (e: Throwable) {
                step = cur.copy(ending = false, error = message(e))
            }
        }
    }

    // When a recording control was last sent.
    private var sentAt = 0L

    /** Sends a recording control action for the live class. */
    fun record(action: String) {
        val cur = step as? ClassStep.Live ?: return
        // Feedback shows at once and `sentAt` starts the grace window that the poll loop checks.
        step = cur.copy(error = null, sent = action); sentAt = System.currentTimeMillis()
        viewModelScope.launch {
            try {
                // The response is ignored; the new recording state arrives through polling.
                core.post("/api/v2/classroom/sessions/${cur.cls.id}/record", JSONObject().put("action", action), session())
            } catch (e: Throwable) {
                // If the step has left Live by the time the request fails, the error is dropped.
                val inert = step as? ClassStep.Live ?: return@launch
                // A missing endpoint: point the teacher at the board's own control.
                step = inert.copy(sent = null, error = if (e is CoreError && e.status == 404 && e.message.orEmpty().startsWith("Endpoint"))
                    tr("This Momentum server can't control the recording yet. Use Record on the board.") else message(e))
            }
        }
    }

    /**
     * Stops polling, clears all board state and reloads the running list.
     */
    fun back() { follow?.cancel(); step = ClassStep.Enter(); refreshRunning() }

    private companion object {
        /**
         * The same origin configures both the client and the vault, so the token read belongs to
         * this server.
         */
        val CORE_URL = BuildConfig.CORE_ORIGIN

        // How long a sent control's feedback may linger.
        const val SENT_GRACE_MS = 8_000L
    }
}
