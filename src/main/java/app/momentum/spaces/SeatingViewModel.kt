/*
 * Drives an exam-seating screen. Once bind has set up a timetable client for a user, open loads
 * that user's first university, checks the requested role against its roles and loads its classes.
 * The user then toggles classes and edits the title, date and room text. make gathers the student
 * members of the chosen classes, keeps one entry per user id and asks Seating.plan for seats.
 * postNotices sends that plan to each class's chat, and sharePdf renders it to a cached PDF and
 * hands a send intent to the caller, with every Compose-observed field set from viewModelScope
 * coroutines.
 */
package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.Seating
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Exam seating for the plan pane. Head/admin/teacher only.
 */
class SeatingViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Set only by open. make and postNotices return early while org or role is null, so they do
     * nothing until open succeeds.
     */
    var org by mutableStateOf<UniOrg?>(null); private set
    var role by mutableStateOf<String?>(null); private set
    var classes by mutableStateOf<List<UniClass>>(emptyList()); private set
    /**
     * Holds class ids. toggle clears plan whenever this changes, so a plan never outlives the
     * selection it was built from.
     */
    var chosen by mutableStateOf<Set<String>>(emptySet())

    var title by mutableStateOf("Mid-semester exam")
    var date by mutableStateOf(LocalDate.now().plusDays(7).toString())
    /**
     * Parsed by Seating.parseRooms in make. If parsing yields no rooms, make stops and shows a
     * format hint instead.
     */
    var rooms by mutableStateOf("LH-1 6x8, LH-2 6x8, LH-3 5x6")

    var plan by mutableStateOf<Seating.Plan?>(null); private set

    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var visible by mutableStateOf(false)

    private var client: TimetableClient? = null
    private var userId = ""

    fun bind(userId: String, token: () -> String) {
        // Binding the same user again, once a client exists, changes nothing and keeps the current
        // org, classes and plan. A different user gets a fresh client and a hidden pane with no
        // plan.
        if (this.userId == userId && client != null) return
        this.userId = userId
        client = TimetableClient(CoreClient(BuildConfig.CORE_ORIGIN), token)
        visible = false
        plan = null
    }

    /**
     * CoreError messages, including the 404 and 403 raised in open, are shown as they are. Any
     * other failure falls back to the generic text.
     */
    private fun message(e: Throwable): String =
        ((e as? CoreError)?.message) ?: "Momentum couldn't be reached. Try again."

    fun open(asRole: String) {
        visible = true
        error = null
        notice = null
        plan = null
        // Without bind there is no client, so open only shows the pane with cleared state and
        // loads nothing.
        val c = client ?: return
        loading = true
        viewModelScope.launch {
            try {
                val orgs = c.universities()
                // Only the first university returned is used. An empty list ends in the 404
                // message.
                val current = orgs.firstOrNull()
                    ?: throw CoreError(404, "You're not in a university on Momentum yet.")
                // Roles are only fetched for roles that may use seating at all.
                val r = if (asRole in setOf("head", "admin", "teacher") &&
                    asRole in c.roles(current.id)) asRole else null
                    ?: throw CoreError(403, "Exam seating is for teachers, management and admins.")
                // Reached only after the role check passes, so role is head, admin or teacher and
                // is also listed among this org's roles.
                org = current
                role = r
                classes = c.classes(current.id, r)
            } catch (e: Throwable) {
                error = message(e)
            } finally {
                loading = false
            }
        }
    }

    fun toggle(id: String) {
        chosen = if (id in chosen) chosen - id else chosen + id
        plan = null
    }

    /** Roster the chosen classes, dedupe students who sit in two, arrange. */
    fun make() {
        val c = client ?: return
        val o = org ?: return
        val r = role ?: return
        val rs = Seating.parseRooms(rooms)
        if (rs.isEmpty()) {
            error = "Write rooms like “LH-1 6x8” (rows x columns), separated by commas."
            return
        }
        if (chosen.isEmpty()) {
            error = "Choose the classes sitting this exam."
            return
        }
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val students = mutableListOf<Seating.Student>()
                // Classes are visited in their loaded order, not the order they were chosen. Each
                // member is tagged with that class's id and name.
                for (uc in classes.filter { it.id in chosen }) {
                    c.members(o.id, r, uc.id)
                        .filter { it.role == "student" }
                        .forEach {
                            students += Seating.Student(
                                it.userId,
                                it.name,
                                uc.id,
                                uc.name,
                            )
                        }
                }
                // A student in two chosen classes keeps only the entry from the class visited
                // first. They are seated once, and notices and PDF colors count them under that
                // class.
                val unique = students.distinctBy { it.id }
                plan = Seating.plan(rs, unique)
            } catch (e: Throwable) {
                error = message(e)
            } finally {
                busy = false
            }
        }
    }

    /**
     * Sorts by lower-cased name so chat notices and the PDF list read alphabetically. Each line
     * gives name, room and seat label.
     */
    private fun lines(seats: List<Seating.Seat>): List<String> =
        seats.sortedBy { it.student.name.lowercase() }
            .map { "${it.student.name} — ${it.room} · ${it.label}" }

    /**
     * Post each class's seats into its own chat. Classes whose list doesn't
     * fit one message split into parts.
     */
    fun postNotices() {
        val c = client ?: return
        val o = org ?: return
        val r = role ?: return
        val p = plan ?: return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                var posted = 0
                // linkedMapOf keeps classes in the order their first seat appears in the plan, and
                // that order becomes the posting order.
                val byClass = linkedMapOf<String, MutableList<Seating.Seat>>()
                p.seats.forEach { byClass.getOrPut(it.student.classId) { mutableListOf() } += it }
                byClass.forEach { (classId, seats) ->
                    val chunks = lines(seats).fold(mutableListOf(mutableListOf<String>()), { acc, line ->
                        val cur = acc.last()
                        // Each line already in the chunk counts its length plus one for the
                        // joining newline. For example, a chunk totalling 3590 cannot take a
                        // 20-character line, since 3590 + 21 > 3600, so that line starts a new
                        // chunk. The header is not counted toward the limit.
                        if (cur.sumOf { it.length + 1 } + line.length + 1 > 3600) acc += mutableListOf(line)
                        else cur += line
                        acc
                    })
                    chunks.forEachIndexed { i, lines ->
                        val header = "$title · $date\nFind your seat. Rows start at A at the front; seats are numbered from the left.\n\n"
                        // The part suffix, such as (2/3), appears only when a class needed more
                        // than one chunk.
                        val tail = if (chunks.size > 1) " (${i + 1}/${chunks.size})" else ""
                        val subject = "Exam seating: $title$tail"
                        // Stable request id derived from the plan; the part
                        // index keeps splits apart.
                        val requestId = UUID.nameUUIDFromBytes(
                            "seating:$classId:$title:$date:$i:${lines.hashCode()}".toByteArray(),
                        ).toString()
                        // Notices are posted one at a time. A failure stops the loop, leaving
                        // earlier notices posted while error reports the failure.
                        c.postNotice(
                            o.id, r, requestId, classId, subject,
                            header + lines.joinToString("\n"),
                        )
                        posted++
                    }
                }
                // Counts distinct classes present in the plan rather than classes chosen, so a
                // chosen class with no seated student is not counted.
                val classCount = p.seats.map { it.student.classId }.toSet().size
                notice = "Posted seats to $classCount classes ($posted notices)."
            } catch (e: Throwable) {
                error = message(e)
            } finally {
                busy = false
            }
        }
    }

    /** One A4-landscape PDF page per room, then a flat find-your-seat list. */
    fun sharePdf(start: (Intent) -> Unit) {
        // Works from plan alone, without needing bind, org or role.
        val p = plan ?: return
        viewModelScope.launch {
            runCatching {
                val ctx = getApplication<Application>()
                // Drawing and file writing run on the IO dispatcher. The chooser intent is built
                // back on the launching context.
                val file = withContext(Dispatchers.IO) { writePdf(ctx, p) }
                // getUriForFile needs a provider with this authority whose paths cover the cache
                // folder. Otherwise it throws, and onFailure shows the PDF error.
                val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".photos", file)
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_SUBJECT, "Exam seating: $title")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Share seating plan",
                )
            }.onSuccess { start(it) }.onFailure { error = "Couldn't make the PDF." }
        }
    }

    // PDF. A4 landscape in points. Rooms are drawn with the front board at
    // the top and rows running toward the back.
    private fun writePdf(ctx: Context, p: Seating.Plan): File {
        // Each call returns a new anti-aliased sans-serif Paint. size is the text size in points,
        // and the default color is near-black.
        fun paint(size: Float, bold: Boolean = false, color: Int = Color.rgb(20, 22, 32)) =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                this.color = color
                typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
            }

        val doc = PdfDocument()
        try {
        // 842 by 595 points is A4 landscape at 72 points per inch.
        val W = 842; val H = 595
        val palette = listOf(
            Color.rgb(232, 225, 255), Color.rgb(214, 245, 236),
            Color.rgb(255, 238, 214), Color.rgb(222, 236, 255),
            Color.rgb(255, 224, 230),
        )
        // Each class gets an index by its first appearance in seats, and its cells use
        // palette[index % 5]. The sixth class therefore reuses the first color.
        val classColor = p.seats.map { it.student.classId }
            .distinct().withIndex().associate { it.value to it.index }
        var pageNo = 0

        // groupBy keeps rooms in the order they first appear in seats, giving one page per room
        // numbered from 1.
        p.seats.groupBy { it.room }.forEach { (room, seats) ->
            val pageInfo = PdfDocument.PageInfo.Builder(W, H, ++pageNo).create()
            val page = doc.startPage(pageInfo)
            val g = page.canvas
            g.drawText("$title · $date · $room", 32f, 40f, paint(18f, bold = true))
            g.drawText(
                "Front of the room (board) ↑   Rows A… from the front, seats numbered from the left.",
                32f, 60f, paint(10f, color = Color.GRAY),
            )
            // Grid size comes from the highest row and column actually seated. For example, a
            // highest row of 5 and column of 7 give a 6x8 grid, and empty trailing rows or columns
            // are not drawn.
            val rows = seats.maxOf { it.row } + 1
            val cols = seats.maxOf { it.col } + 1
            val areaW = W - 64f; val areaH = H - 110f
            // Width is shared evenly across the columns, while row height is capped at 58 points.
            // With 8 columns cellW = 778 / 8 = 97.25, and with 6 rows 485 / 6 ≈ 80.8 is capped to
            // 58.
            val cellW = areaW / cols; val cellH = min(58f, areaH / rows)
            seats.forEach { s ->
                val x = 32f + s.col * cellW
                // Rows grow downward from y = 80, so row 0 sits at the top, which the page caption
                // calls the front.
                val y = 80f + s.row * cellH
                val pad = 2f
                g.drawRect(x + pad, y + pad, x + cellW - pad, y + cellH - pad,
                    Paint().apply { color = palette[(classColor[s.student.classId] ?: 0) % palette.size] })
                g.drawText(s.label, x + 6f, y + 14f, paint(9f, bold = true))
                // Names are cut to 22 characters, and class names at the first " · ", so the text
                // fits inside the cell.
                g.drawText(s.student.name.take(22), x + 6f, y + 28f, paint(9f))
                g.drawText(s.student.className.substringBefore(" · "), x + 6f, y + 41f, paint(8f, color = Color.DKGRAY))
            }
            doc.finishPage(page)
        }

        val list = lines(p.seats)
        var i = 0
        // Each list page holds two columns of 30 lines, 60 names in all. 130 seats take three
        // pages (60, 60 and 10), and an empty plan adds no list page.
        while (i < list.size) {
            val pageInfo = PdfDocument.PageInfo.Builder(W, H, ++pageNo).create()
            val page = doc.startPage(pageInfo)
            val g = page.canvas
            g.drawText("$title · $date · Find your seat", 32f, 40f, paint(16f, bold = true))
            val perCol = 30
            for (col in 0 until 2) {
                for (row in 0 until perCol) {
                    // break leaves only the inner loop. The next column breaks at once, i stays at
                    // list.size, and the while loop ends.
                    val line = list.getOrNull(i) ?: break
                    g.drawText(line, 32f + col * 400f, 70f + row * 16.5f, paint(10f))
                    i++
                }
            }
            doc.finishPage(page)
        }

        val dir = File(ctx.cacheDir, "exam-seating").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() } // sweep older exports
        val out = File(dir, "exam-seating-$date.pdf")
        // writeTo completes inside this try, so the finally block closes the document whether
        // writing succeeds or throws.
        FileOutputStream(out).use { doc.writeTo(it) }
        return out
        } finally {
            doc.close()
        }
    }
}
