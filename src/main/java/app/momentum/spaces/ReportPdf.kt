/*
 * Builds paginated A4 PDF reports, either one student across classes or one class across students,
 * by drawing text straight onto PdfDocument page canvases. A Pages cursor holds the open page, its
 * canvas and a running y offset. Each drawing step draws at an offset from y and then advances it.
 * Before a block, need starts a fresh page with a header and page number when the block would not
 * fit. Callers must call new before drawing and done before save, which clears the cache folder,
 * writes the file and closes the document.
 */
package app.momentum.spaces

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import app.momentum.account.Attendance
import app.momentum.account.Report
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Text-only PDF reports drawn with PdfDocument. Files are written to the cache and leave
 * through the share sheet.
 */
object ReportPdf {
    /**
     * W and H are the page size in PostScript points (595 by 842 is A4). M is both the left margin
     * and the y where each new page starts.
     */
    private const val W = 595; private const val H = 842; private const val M = 40f
    private val DATE = DateTimeFormatter.ofPattern("d MMM yyyy")
    private val INK = Color.rgb(20, 22, 32); private val MUTED = Color.rgb(96, 104, 122)
    private val RED = Color.rgb(180, 35, 54); private val GREEN = Color.rgb(22, 104, 65)

    private fun paint(size: Float, bold: Boolean = false, color: Int = INK) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color
        typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Removes one character at a time until the text plus an ellipsis fits. If not even one
     * character fits, the result is just "…".
     */
    private fun fit(text: String, p: Paint, width: Float): String {
        if (p.measureText(text) <= width) return text
        var t = text
        while (t.isNotEmpty() && p.measureText("$t…") > width) t = t.dropLast(1)
        return "$t…"
    }

    private class Pages(val doc: PdfDocument, val header: String) {
        /**
         * n is both the PageInfo page number and the printed footer number. page is null before
         * the first new and after done.
         */
        lateinit var canvas: Canvas; var n = 0; var page: PdfDocument.Page? = null
        var y = 0f
        /**
         * Finishes the open page first, because PdfDocument expects one page at a time. The footer
         * at 842 - 24 = 818 sits below the 792 limit in need, so body text never reaches it.
         */
        fun new() {
            page?.let { doc.finishPage(it) }
            n++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, n).create())
            canvas = page!!.canvas; y = M
            canvas.drawText(header, M, H - 24f, paint(8f, color = MUTED))
            canvas.drawText("$n", W - M, H - 24f, paint(8f, color = MUTED).apply { textAlign = Paint.Align.RIGHT })
        }
        // Starts a new page when nothing is open yet or the block would run past the bottom margin.
        fun need(h: Float) { if (page == null || y + h > 792f) new() }
        /**
         * Clearing page makes a repeated call do nothing. This must run before writeTo.
         */
        fun done() { page?.let { doc.finishPage(it) }; page = null }
    }

    /**
     * toInt truncates, so 74.9 shows as 74%. A null percent shows a dash.
     */
    private fun pct(s: Attendance.Summary) = s.percent?.let { "${it.toInt()}%" } ?: "—"

    private fun Pages.section(r: Report.ClassReport) {
        // Reserves room for the title and both summary lines (24 + 18 + 20 = 62) so they stay
        // together. Each coursework line then checks 30, which covers its 16 plus a 13-point
        // feedback line.
        need(70f)
        canvas.drawText(r.className, M, y + 16f, paint(13f, true)); y += 24f
        val a = r.attendance
        // When no classes are held, a muted message replaces the percent. Short attendance turns
        // red and adds a note.
        canvas.drawText(if (a.held == 0) "Attendance: no classes marked yet"
            else "Attendance ${pct(a)} · ${a.attended} of ${a.held} classes" + if (a.short) " · below 75%" else "",
            M, y + 12f, paint(10f, color = if (a.short) RED else if (a.held == 0) MUTED else INK))
        y += 18f
        canvas.drawText("Coursework: ${r.graded} marked · ${r.waiting} waiting · ${r.missing} missing", M, y + 12f, paint(10f, color = MUTED))
        y += 20f
        for (line in r.lines) {
            need(30f)
            // Any result text not listed here is drawn green.
            val c = when (line.result) {
                "Missing" -> RED; "Waiting for marks", "Not handed in yet" -> MUTED
                "Changes asked for" -> Color.rgb(128, 82, 0); else -> GREEN
            }
            // The title is cut to 300 points from x 48, so it ends at 348, before the due date at
            // 360.
            canvas.drawText(fit(line.title, paint(10f), 300f), M + 8f, y + 12f, paint(10f))
            canvas.drawText(line.due?.format(DATE) ?: "", 360f, y + 12f, paint(9f, color = MUTED))
            canvas.drawText(fit(line.result, paint(10f, true, c), 120f), 450f, y + 12f, paint(10f, true, c))
            y += 16f
            // Null or blank feedback skips the quoted line and its 13 points.
            line.feedback?.takeIf { it.isNotBlank() }?.let {
                canvas.drawText(fit("“$it”", paint(8.5f, color = MUTED), 480f), M + 16f, y + 10f, paint(8.5f, color = MUTED))
                y += 13f
            }
        }
        y += 12f
    }

    /** Everything for one student: overall figures, then one section per class. */
    fun student(ctx: Context, uni: String, name: String, reports: List<Report.ClassReport>,
        today: LocalDate = LocalDate.now()): File {
        val doc = PdfDocument(); val p = Pages(doc, "$uni · Report for $name · ${today.format(DATE)}")
        p.new()
        p.canvas.drawText(name, M, p.y + 22f, paint(22f, true)); p.y += 32f
        p.canvas.drawText("$uni · report as of ${today.format(DATE)}", M, p.y + 12f, paint(11f, color = MUTED)); p.y += 22f

        // Sums each attendance count across all classes and gives the totals to one Summary for
        // the overall line.
        val overall = Attendance.Summary(reports.sumOf { it.attendance.attended },
            reports.sumOf { it.attendance.held }, reports.sumOf { it.attendance.absent },
            reports.sumOf { it.attendance.late }, reports.sumOf { it.attendance.excused })
        val graded = reports.sumOf { it.graded }
        // "piece" is used only when exactly one is marked.
        p.canvas.drawText("Overall attendance ${pct(overall)} · $graded ${if (graded == 1) "piece" else "pieces"} of work " +
            "marked · ${reports.sumOf { it.missing }} missing", M, p.y + 12f, paint(11f, true,
            if (overall.short) RED else INK))
        p.y += 28f
        for (r in reports) p.section(r)

        p.need(30f)
        p.canvas.drawText("Late counts as attended; excused classes aren't counted. 75% attendance is required.",
            M, p.y + 10f, paint(8.5f, color = MUTED))
        p.done()
        // The name keeps only letters and digits, at most 24 of them, followed by LocalDate's ISO
        // text.
        return save(ctx, doc, "report-${name.filter { it.isLetterOrDigit() }.take(24)}-$today.pdf")
    }

    /** One class, every student: a summary grid, then a page per student. */
    fun klass(ctx: Context, uni: String, className: String, rows: List<Pair<String, Report.ClassReport>>,
        today: LocalDate = LocalDate.now()): File {
        val doc = PdfDocument(); val p = Pages(doc, "$uni · $className · ${today.format(DATE)}")
        p.new()
        p.canvas.drawText(className, M, p.y + 22f, paint(20f, true)); p.y += 30f
        p.canvas.drawText("$uni · class report as of ${today.format(DATE)} · ${rows.size} students",
            M, p.y + 12f, paint(11f, color = MUTED)); p.y += 26f

        // The grid: one row per student.
        val cols = listOf("Student" to 40f, "Attendance" to 270f, "Marked" to 370f, "Waiting" to 440f, "Missing" to 510f)
        // Header labels share the x positions of the row values drawn below them.
        for ((label, x) in cols) p.canvas.drawText(label, x, p.y + 10f, paint(9f, true, MUTED))
        p.y += 18f
        for ((name, r) in rows) {
            // Rows that overflow continue on new pages, and the column labels are not repeated
            // there.
            p.need(18f)
            p.canvas.drawText(fit(name, paint(10f), 220f), M, p.y + 10f, paint(10f))
            p.canvas.drawText(pct(r.attendance), 270f, p.y + 10f, paint(10f, r.attendance.short, if (r.attendance.short) RED else INK))
            p.canvas.drawText("${r.graded}", 370f, p.y + 10f, paint(10f))
            p.canvas.drawText("${r.waiting}", 440f, p.y + 10f, paint(10f))
            p.canvas.drawText("${r.missing}", 510f, p.y + 10f, paint(10f, r.missing > 0, if (r.missing > 0) RED else INK))
            p.y += 16f
        }
        for ((name, r) in rows) {
            // Each student starts on a fresh page, which also finishes the grid's last page.
            p.new()
            p.canvas.drawText(name, M, p.y + 20f, paint(18f, true)); p.y += 30f
            p.section(r)
        }
        p.done()
        // Only the part of className before its first space is used, filtered to letters and
        // digits.
        return save(ctx, doc, "class-report-${className.substringBefore(" ").filter { it.isLetterOrDigit() }}-$today.pdf")
    }

    private fun save(ctx: Context, doc: PdfDocument, name: String): File {
        // Deletes every file already in reports before writing, so earlier exports are removed. A
        // null listFiles is skipped.
        val dir = File(ctx.cacheDir, "reports").apply { mkdirs() }.also { d -> d.listFiles()?.forEach { it.delete() } }
        val f = File(dir, name)
        try {
            // The finally block closes the document even when writing throws, so a document can be
            // saved only once.
            f.outputStream().use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return f
    }

    /** Shares the PDF through the app's ".photos" FileProvider authority. */
    fun shareIntent(ctx: Context, f: File, subject: String): Intent {
        // getUriForFile throws IllegalArgumentException when the file is outside the paths
        // configured for that authority. The read grant lets the chosen app open the URI.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.photos", f)
        return Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, subject).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            subject)
    }
}
