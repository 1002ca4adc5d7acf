/*
 * ViewModel behind the Lectures screen, holding Compose state for the lecture list, the open
 * lecture with its edit form, and screenshot images. Call start first: it sets the role and
 * triggers load, which replaces items with the reply of a role-specific endpoint. Actions on the
 * open lecture go through act, which marks busy, runs the requests, then hands the server's reply
 * to show so the open lecture, the form and the list row all take it. Failures become user text
 * through message. Screenshot bytes are fetched with HttpURLConnection, size-capped, decoded and
 * kept in an LRU cache.
 */
package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.SessionVault
import app.momentum.design.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Lectures room: the list, the open lecture, and the screenshot being read.
 * Screenshots are decoded at a power-of-two sample size.
 */
class LecturesViewModel(app: Application) : AndroidViewModel(app) {
    val core = CoreClient(BuildConfig.CORE_ORIGIN)
    /**
     * Read from SessionVault on every access, so signedIn and session() follow sign-in changes
     * without a reload.
     */
    val token: String? get() = SessionVault(getApplication(), BuildConfig.CORE_ORIGIN).read()
    val signedIn: Boolean get() = token != null

    /** student, teacher or admin; picks the listing endpoint. */
    var role by mutableStateOf("student"); private set
    var items by mutableStateOf(listOf<Lecture>()); internal set
    var openQuestions by mutableStateOf(0); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var query by mutableStateOf(""); private set
    var bookmarkedOnly by mutableStateOf(false)

    // Open lecture
    var selected by mutableStateOf<Lecture?>(null); internal set
    var edit by mutableStateOf<LectureEdit?>(null)
    var busy by mutableStateOf(false); internal set
    var notice by mutableStateOf<String?>(null)
    var detailError by mutableStateOf<String?>(null); internal set
    var viewing by mutableStateOf<LectureShot?>(null)

    /**
     * Without a sizeOf override the cache counts entries, so it holds at most 24 bitmaps; the key
     * includes the width, so one screenshot read at two widths takes two slots.
     */
    private val shots = android.util.LruCache<String, androidx.compose.ui.graphics.ImageBitmap>(24)
    private var started = false
    /**
     * Kept so a newer search or load cancels the pending one, and a stale reply cannot overwrite a
     * newer list.
     */
    private var searchJob: Job? = null
    private var loadJob: Job? = null

    /**
     * Thrown inside the launched try blocks, so a missing token shows up as error or detailError
     * text rather than crashing.
     */
    private fun session() = token ?: throw CoreError(401, tr("Sign in to Momentum first."))

    /** A 404 naming an unknown endpoint means Lectures are off for the college. */
    private fun message(e: Throwable): String = when {
        // A CoreError 404 whose message starts with "Endpoint" maps to the switched-off text; any
        // other 404 falls through to its own message.
        e is CoreError && e.status == 404 && (e.message ?: "").startsWith("Endpoint") ->
            tr("Lectures aren't switched on for your college yet.")
        e is CoreError && e.offline ->
            tr("Can't reach Momentum right now. Check your connection and try again.")
        else -> e.message ?: tr("Something went wrong. Try again.")
    }

    /** Runs once; an optional lecture id opens that lecture. */
    fun start(role: String, lectureId: String?) {
        // Later calls return here, so their role and lectureId are ignored even if they differ.
        if (started) return
        started = true
        this.role = role
        load()
        if (lectureId != null) open(lectureId)
    }

    /**
     * Only the student path carries the search text; for query " linear algebra " it appends
     * "?q=linear+algebra", while teacher and admin lists ignore query.
     */
    private fun listPath(): String = when (role) {
        "teacher" -> "/api/v2/classroom/lectures/teaching"
        "admin" -> "/api/v2/classroom/lectures/college"
        else -> "/api/v2/classroom/lectures/learning" +
            if (query.isBlank()) "" else "?q=" + java.net.URLEncoder.encode(query.trim(), "UTF-8")
    }

    fun load() {
        // With no token nothing is requested and loading keeps its current value.
        if (!signedIn) return
        loading = true
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val page = core.get(listPath(), session())
                val arr = page.optJSONArray("items")
                items = arr?.let { a -> (0 until a.length()).map { Lecture.from(a.getJSONObject(it)) } }
                    ?: emptyList()
                // If the reply lacks openQuestions, the rows are summed: rows with 2 and 3 give 5.
                openQuestions = page.optInt("openQuestions", items.sumOf { it.openQuestions })
                error = null
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = message(e)
            }
            loading = false
        }
    }

    fun search(text: String) {
        // The query is updated at once, capped at 120 characters; the reload runs only after 350
        // ms with no further call, because each call cancels the previous delay.
        query = text.take(120)
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            kotlinx.coroutines.delay(350)
            load()
        }
    }

    fun open(id: String) {
        // Ids that are not 36 characters of lowercase hex and hyphens are dropped silently, so
        // nothing unexpected is put into the request path.
        if (!id.matches(Regex("^[0-9a-f-]{36}$"))) return
        busy = true; detailError = null; notice = null
        viewModelScope.launch {
            try {
                show(Lecture.from(core.get("/api/v2/classroom/lectures/$id", session())))
            } catch (e: Throwable) {
                // A failed open also clears any previously open lecture.
                detailError = message(e); selected = null
            }
            busy = false
        }
    }

    private fun show(l: Lecture) {
        selected = l
        // Rebuilding the form here means any unsaved edits are replaced by the server's values
        // whenever a reply is shown.
        edit = LectureEdit.of(l)
        // The list row takes the fresh lecture without its detail lists; a teacher sees a new one on top.
        items = items.map { if (it.id == l.id) l.copy(screenshots = emptyList(), questions = emptyList()) else it }
            .let { if (it.any { x -> x.id == l.id }) it else if (role == "teacher") listOf(l) + it else it }
    }

    fun close() {
        selected = null; edit = null; detailError = null; notice = null; viewing = null
        // Reloads so list rows reflect changes made while the lecture was open.
        load()
    }

    /** One lecture-sized mutation: POST/PATCH/DELETE, then the server's truth replaces ours. */
    private fun act(
        work: suspend (Lecture) -> JSONObject,
        done: String? = null,
        then: (JSONObject) -> Unit = { json ->
            (json.optJSONObject("lecture") ?: json).takeIf { it.has("id") }?.let { show(Lecture.from(it)) }
        },
    ) {
        // Without an open lecture the action does nothing and busy stays false.
        val l = selected ?: return
        busy = true; detailError = null; notice = null
        viewModelScope.launch {
            try {
                // The default then shows json.lecture, or the reply itself, only when it has an
                // id; actions whose last request is a GET of the lecture rely on this.
                then(work(l))
                // The notice appears only after then ran without throwing.
                if (done != null) notice = done
            } catch (e: Throwable) {
                detailError = message(e)
            }
            busy = false
        }
    }

    /** Body of the lecture PATCH, built from the edit form. */
    private fun editBody(e: LectureEdit) = JSONObject()
        .put("title", e.title.trim())
        .put("topics", JSONArray(e.topics.split(',', '\n').map { it.trim() }.filter { it.isNotBlank() }.distinct().take(10)))
        .put("description", e.description.trim())
        .put("trimStart", e.trimStart ?: JSONObject.NULL)
        .put("trimEnd", e.trimEnd ?: JSONObject.NULL)

    fun save() {
        val e = edit ?: return
        act({ l -> core.patch("/api/v2/classroom/lectures/${l.id}", editBody(e), session()) }, tr("Saved."))
    }

    /** Saves the edits, then publishes; the reply tells how many students were notified. */
    fun publish() {
        val e = edit ?: return
        act(
            work = { l ->
                core.patch("/api/v2/classroom/lectures/${l.id}", editBody(e), session())
                core.post("/api/v2/classroom/lectures/${l.id}/publish", JSONObject(), session())
            },
            then = { r ->
                r.optJSONObject("lecture")?.let { show(Lecture.from(it)) }
                notice = tr("Published. {0} students were told.", r.optInt("notified"))
            },
        )
    }

    fun discard() {
        act(
            work = { l -> core.post("/api/v2/classroom/lectures/${l.id}/discard", JSONObject(), session()) },
            then = { close() },
        )
    }

    fun removeShot(shot: LectureShot) {
        act(
            work = { l ->
                core.delete("/api/v2/classroom/lectures/${l.id}/screenshots/${shot.id}", JSONObject(), session())
                core.get("/api/v2/classroom/lectures/${l.id}", session())
            },
            done = tr("Page removed."),
        )
    }

    fun answer(q: LectureQuestion, body: String) {
        if (body.isBlank()) return
        act(
            work = { l ->
                core.post(
                    "/api/v2/classroom/lectures/${l.id}/questions/${q.id}/answer",
                    JSONObject().put("body", body.trim().take(2000)), session(),
                )
                core.get("/api/v2/classroom/lectures/${l.id}", session())
            },
            done = tr("Answer sent."),
        )
    }

    fun answeredInClass(q: LectureQuestion) {
        act(
            work = { l ->
                core.post(
                    "/api/v2/classroom/lectures/${l.id}/questions/${q.id}/answer",
                    JSONObject().put("inClass", true), session(),
                )
                core.get("/api/v2/classroom/lectures/${l.id}", session())
            },
            done = tr("Marked as answered in class."),
        )
    }

    fun hide(q: LectureQuestion, hidden: Boolean) {
        act({ l ->
            core.post("/api/v2/classroom/lectures/${l.id}/questions/${q.id}/hide", JSONObject().put("hidden", hidden), session())
            // No done text is passed, so hiding a question shows no notice.
            core.get("/api/v2/classroom/lectures/${l.id}", session())
        })
    }

    fun ask(body: String, atSeconds: Int?, shotId: String?) {
        if (body.isBlank()) return
        act(
            work = { l ->
                val b = JSONObject().put("body", body.trim().take(2000))
                if (atSeconds != null) b.put("atSeconds", atSeconds)
                if (shotId != null) b.put("screenshotId", shotId)
                core.post("/api/v2/classroom/lectures/${l.id}/questions", b, session())
                core.get("/api/v2/classroom/lectures/${l.id}", session())
            },
            done = tr("Question sent to your teacher."),
        )
    }

    /** Deletes a lecture; closes it if it is the open one, otherwise reloads the list. */
    fun delete(l: Lecture) {
        // Not routed through act because it can target any lecture, not only the open one; a
        // failure is written to both error fields so the list and the detail view both show it.
        busy = true; detailError = null
        viewModelScope.launch {
            try {
                core.delete("/api/v2/classroom/lectures/${l.id}", JSONObject(), session())
                if (selected?.id == l.id) close() else load()
            } catch (e: Throwable) {
                detailError = message(e); error = message(e)
            }
            busy = false
        }
    }

    /** Progress and bookmark share one request; a failed sync is ignored. */
    fun saveProgress(id: String, position: Int, bookmarked: Boolean? = null) {
        // The token is read once here and reused for the request.
        val tk = token ?: return
        viewModelScope.launch {
            try {
                // Negative positions are sent as 0.
                val b = JSONObject().put("position", position.coerceAtLeast(0))
                if (bookmarked != null) b.put("bookmarked", bookmarked)
                val p = core.post("/api/v2/classroom/lectures/$id/progress", b, tk)
                    .optJSONObject("progress")
                // The server's progress object wins; when the reply has none, the values sent are
                // kept, and a null bookmark leaves each row's current flag.
                val pos = if (p != null) p.optInt("position") else position
                val bk = if (p != null) p.optBoolean("bookmarked") else bookmarked
                items = items.map { if (it.id == id) it.copy(position = pos, bookmarked = bk ?: it.bookmarked) else it }
                selected?.let { if (it.id == id) selected = it.copy(position = pos, bookmarked = bk ?: it.bookmarked) }
            } catch (_: Throwable) {
            }
        }
    }

    fun toggleBookmark(l: Lecture) {
        val to = !l.bookmarked
        // The list and open lecture flip before the request; since saveProgress ignores failures,
        // the flipped state stays even if the sync fails.
        items = items.map { if (it.id == l.id) it.copy(bookmarked = to) else it }
        selected?.let { if (it.id == l.id) selected = it.copy(bookmarked = to) }
        saveProgress(l.id, l.position, to)
    }

    /** A screenshot read bounded both ways: the byte count and the decoded size. */
    suspend fun shot(s: LectureShot, maxWidth: Int = 1080): androidx.compose.ui.graphics.ImageBitmap? {
        val key = "${s.id}:$maxWidth"
        shots.get(key)?.let { return it }
        val tk = token ?: return null
        // Only server-relative screenshot paths of this shape are fetched, joined to core.origin,
        // with redirects not followed.
        if (!s.url.matches(Regex("^/api/v2/classroom/screenshots/[0-9a-f-]{36}$"))) return null
        val raw: ByteArray? = withContext(Dispatchers.IO) {
            runCatching {
                val c = (java.net.URL(core.origin + s.url).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 30_000; instanceFollowRedirects = false
                    core.mediaHeaders(tk).forEach { (k, v) -> setRequestProperty(k, v) }
                }
                try {
                    // Any status other than 200 yields no image.
                    if (c.responseCode != 200) null
                    else c.inputStream.use { input ->
                        val out = java.io.ByteArrayOutputStream()
                        val buf = ByteArray(16_384)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // The size is checked after each write, so up to one 16 KiB buffer
                            // past the cap is read before giving up.
                            if (out.size() > 17_825_792) return@use null // over 17 MiB: no image
                        }
                        out.toByteArray()
                    }
                } finally { c.disconnect() }
            }.getOrNull()
        }
        val bytes = raw ?: return null
        val bmp = withContext(Dispatchers.Default) {
            runCatching {
                val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // The sample doubles while halving again would stay at or above maxWidth wide or
                // 4×maxWidth tall: 4000×3000 at 1080 stops at 2 (2000×1500), and 1000×20000 stops
                // at 4 (250×5000). If the bounds decode fails the sizes are negative, the loop
                // never runs, and the second decode fails too.
                while (bounds.outWidth / (sample * 2) >= maxWidth || bounds.outHeight / (sample * 2) >= maxWidth * 4) sample *= 2
                android.graphics.BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample },
                )?.asImageBitmap()
            }.getOrNull()
        } ?: return null
        // Only decoded bitmaps are cached, so a failed fetch or decode is retried on the next
        // call.
        shots.put(key, bmp)
        return bmp
    }
}
