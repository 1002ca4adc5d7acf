/*
 * Renders two kinds of A4 PDF with Android's PdfDocument, and builds an intent to share the
 * result. codes sorts its rows by roll number and lays out joining-code cards eight to a page.
 * gradeSheet moves a vertical cursor down the page as it draws a header, totals, a course table
 * for each semester and the grading scale, and starts a fresh page whenever the next block would
 * not fit. Both end in save, which empties the target cache folder, writes the document there and
 * closes it, so each folder holds only the newest export. share wraps such a file's content URI in
 * a chooser.
 */
package app.momentum.spaces

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import app.momentum.account.MyResults
import app.momentum.account.Records
import app.momentum.account.Results
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Two PDFs, drawn natively: a sheet of joining codes to cut apart along dashed
 * lines, and a per-student grade sheet built from published results.
 */
object RecordsPdf {

    /**
     * Sizes are in PDF points (1/72 inch), so 595 by 842 is A4 portrait, and M is the margin used
     * on every side.
     */
    private const val W = 595      // A4 portrait, points
    private const val H = 842
    private const val M = 40f
    private val DATE = DateTimeFormatter.ofPattern("d MMM yyyy")

    private val INK = Color.rgb(20, 22, 32)
    private val MUTED = Color.rgb(96, 104, 122)
    private val RED = Color.rgb(180, 35, 54)
    private val ACCENT = Color.rgb(84, 58, 183)

    private fun paint(size: Float, bold: Boolean = false, color: Int = INK, mono: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = Typeface.create(
                if (mono) Typeface.MONOSPACE else Typeface.SANS_SERIF,
                if (bold) Typeface.BOLD else Typeface.NORMAL
            )
        }

    /**
     * Trims characters one at a time until the text plus an ellipsis fits, measuring with the same
     * paint that draws it. If even the ellipsis alone is too wide, the loop empties the text and
     * returns just the ellipsis.
     */
    private fun fit(text: String, p: Paint, width: Float): String {
        if (p.measureText(text) <= width) return text
        var t = text
        while (t.isNotEmpty() && p.measureText("$t\u2026") > width) t = t.dropLast(1)
        return "$t\u2026"
    }

    // ── Joining codes ────────────────────────────────────────────────────────

    /** A printable grid of joining-code cards, eight to a page. */
    fun codes(ctx: Context, uni: String, list: List<Pair<Records.Row, String>>, today: LocalDate = LocalDate.now()): File {
        val doc = PdfDocument()
        val rule = Paint().apply {
            color = Color.LTGRAY; style = Paint.Style.STROKE; strokeWidth = 0.8f
            pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
        }

        // Sorting before chunking decides which eight rows share a page, so the caller's order is
        // ignored.
        val sorted = list.sortedBy { Records.sortKey(it.first.rollNo) }
        sorted.chunked(8).forEachIndexed { pageIndex, chunk ->
            val page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, pageIndex + 1).create())
            val cv = page.canvas

            cv.drawText(
                "$uni \u00b7 Momentum joining codes \u00b7 ${today.format(DATE)} \u00b7 keep private, cut along the dashed lines",
                M, 28f, paint(8f, color = MUTED)
            )

            // 2 columns x 4 rows of dashed cards.
            val cardW = (W - 2 * M) / 2
            // With these constants cardW = (595 - 80) / 2 = 257.5 and cardH = (842 - 80 - 20) / 4
            // = 185.5.
            val cardH = (H - 2 * M - 20f) / 4
            chunk.forEachIndexed { i, (row, code) ->
                val col = i % 2
                val line = i / 2
                val left = M + col * cardW
                val top = M + line * cardH

                cv.drawRect(left, top, left + cardW, top + cardH, rule)

                var y = top + 22f
                // The width cardW - 24 leaves 12 points of padding on each side, matching the left
                // + 12 x offset.
                cv.drawText(fit(uni, paint(9f, color = MUTED), cardW - 24f), left + 12f, y, paint(9f, color = MUTED))
                y += 20f
                cv.drawText(fit(row.name, paint(13f, bold = true), cardW - 24f), left + 12f, y, paint(13f, bold = true))
                y += 16f
                // A null or blank programme or batch is dropped, so no empty separators appear;
                // the roll-number part is never blank.
                val meta = listOf("Roll no ${row.rollNo}", row.programme, row.batch).filter { !it.isNullOrBlank() }.joinToString(" \u00b7 ")
                cv.drawText(fit(meta, paint(9f), cardW - 24f), left + 12f, y, paint(9f))

                y += 26f
                cv.drawText(code, left + 12f, y, paint(20f, bold = true, color = ACCENT, mono = true))

                y += 22f
                listOf(
                    "Open Momentum \u203a My Uni \u203a Join with a college code,",
                    "and type this code. It links your Momentum ID to your",
                    "roll number. It works once; ask your college if it's lost."
                ).forEach { line2 ->
                    cv.drawText(line2, left + 12f, y, paint(8.5f, color = MUTED))
                    // The text on a card takes 22 + 20 + 16 + 26 + 22 + 3 × 12 = 142 points, well
                    // within the 185.5-point card height.
                    y += 12f
                }
            }
            doc.finishPage(page)
        }
        // The dated file name uses LocalDate's ISO form, yyyy-MM-dd.
        return save(ctx, doc, "join-codes", "joining-codes-$today.pdf")
    }

    // ── Grade sheet ──────────────────────────────────────────────────────────

    /**
     * A per-student grade sheet: header and totals, then each semester course by
     * course, then the grading scale used.
     */
    fun gradeSheet(ctx: Context, uni: String, r: MyResults, today: LocalDate = LocalDate.now()): File {
        val doc = PdfDocument()
        // page, cv, pageNo and y are shared by the local functions below; y is the drawing cursor
        // in points from the top of the current page.
        var page: PdfDocument.Page? = null
        lateinit var cv: Canvas
        var pageNo = 0
        var y = 0f
        val name = r.record?.name ?: "Student"

        // Finishes the open page before starting the next, because PdfDocument allows only one
        // started page at a time. The footer is drawn as soon as the page starts, so every page
        // gets one.
        fun newPage() {
            page?.let { doc.finishPage(it) }
            pageNo++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, pageNo).create())
            cv = page!!.canvas; y = M
            // Footer: whose sheet it is, and the page number.
            cv.drawText("$uni \u00b7 Grade sheet for $name \u00b7 ${today.format(DATE)}", M, H - 24f, paint(8f, color = MUTED))
            val right = paint(8f, color = MUTED).apply { textAlign = Paint.Align.RIGHT }
            cv.drawText("$pageNo", W - M, H - 24f, right)
        }
        // Breaks the page when a block of height h would pass H - M - 10 = 792, which keeps
        // content above the footer baseline at 818.
        fun need(h: Float) { if (page == null || y + h > H - M - 10f) newPage() }

        // The first page must exist before cv is read; the header draws without need checks.
        newPage()

        // Header
        cv.drawText(uni, M, y + 12f, paint(11f, color = MUTED)); y += 20f
        cv.drawText("Grade sheet", M, y + 22f, paint(22f, bold = true)); y += 34f
        r.record?.let { rec ->
            cv.drawText(rec.name, M, y + 14f, paint(14f, bold = true)); y += 20f
            // The batch gets its "Batch" prefix only when it is non-blank; empty parts are
            // filtered out on the next line.
            val meta = listOf("Roll no ${rec.rollNo}", rec.programme, rec.batch.takeIf { it.isNotBlank() }?.let { "Batch $it" }.orEmpty())
            cv.drawText(meta.filter { it.isNotBlank() }.joinToString(" \u00b7 "), M, y + 12f, paint(10f)); y += 22f
        }

        val sems = r.semesters
        // The totals cover all semesters, and the percentage is derived from the CGPA using the
        // university's formula.
        val cgpa = Results.cgpa(sems)
        val credits = sems.sumOf { it.credits }
        val earned = sems.sumOf { it.earned }
        val backlogs = sems.sumOf { it.backlogs }
        // When backlogs > 0 the line turns red and gains a count of courses to clear.
        cv.drawText(
            "CGPA ${"%.2f".format(cgpa)}  \u00b7  ${Results.percentFromCgpa(cgpa, r.rules.formula)}%  \u00b7  $earned of $credits credits earned" +
                if (backlogs > 0) "  \u00b7  $backlogs to clear" else "",
            M, y + 14f, paint(12f, bold = true, color = if (backlogs > 0) RED else INK)
        ); y += 18f
        cv.drawText(
            "Percentage = ${Results.formulaLabel(r.rules.formula)}, as this university's rules say.",
            M, y + 10f, paint(8.5f, color = MUTED)
        ); y += 24f

        // Per semester
        val cols = listOf("Course" to M, "Credits" to M + 300f, "Grade" to M + 360f, "Points" to M + 415f, "Result" to M + 470f)
        // The column x offsets match those used for each row below; course names are fitted to 290
        // points so they end before the Credits column at M + 300.
        sems.forEach { sem ->
            need(60f)
            cv.drawText(sem.name, M, y + 14f, paint(13f, bold = true))
            cv.drawText(
                "SGPA ${"%.2f".format(sem.sgpa)} \u00b7 ${sem.earned} of ${sem.credits} credits",
                W - M, y + 14f, paint(10f, bold = true).apply { textAlign = Paint.Align.RIGHT }
            ); y += 22f
            cols.forEach { (t, x) -> cv.drawText(t, x, y + 10f, paint(8.5f, bold = true, color = MUTED)) }
            y += 16f
            sem.courses.forEach { c ->
                need(16f)
                val m = c.marks
                cv.drawText(fit(m.course, paint(10f), 290f), M, y + 10f, paint(10f))
                cv.drawText("${m.credits}", M + 300f, y + 10f, paint(10f))
                cv.drawText(c.letter, M + 360f, y + 10f, paint(10f, bold = true))
                cv.drawText("${c.points}", M + 415f, y + 10f, paint(10f))
                // passed takes priority; a course that did not pass shows Absent only when its
                // letter is exactly "Ab", and Fail otherwise.
                val result = when {
                    c.passed -> "Pass"
                    c.letter == "Ab" -> "Absent"
                    else -> "Fail"
                }
                cv.drawText(result, M + 470f, y + 10f, paint(10f, bold = !c.passed, color = if (c.passed) INK else RED))
                y += 15f
            }
            y += 14f
        }

        // The grading scale used, printed on the sheet.
        need(40f)
        // A band with minPercent 0 prints without a threshold; a band with letter A, 9 points and
        // minPercent 80 prints as "A 9 (80%+)".
        val scale = r.rules.scale.bands.joinToString("  ") { "${it.letter} ${it.points}${if (it.minPercent > 0) " (${it.minPercent}%+)" else ""}" }
        // 515 is W - 2M, the full text width.
        cv.drawText(fit("Grades: $scale", paint(8f, color = MUTED), 515f), M, y + 10f, paint(8f, color = MUTED)); y += 13f
        cv.drawText(
            "SGPA and CGPA are credit-weighted; failed and absent courses count with 0 points and earn no credits.",
            M, y + 10f, paint(8f, color = MUTED)
        ); y += 13f
        // The last line does not advance y; the earlier need(40) covers all three closing lines
        // (13 + 13 + 10).
        cv.drawText(
            "Made in Momentum from results $uni published. Your university's own marks memo is the official record.",
            M, y + 10f, paint(8f, color = MUTED))

        // The last open page must be finished before the document is written.
        page?.let { doc.finishPage(it) }
        // The roll number is reduced to letters and digits for the file name, and "me" is used
        // when there is no record.
        return save(ctx, doc, "grade-sheets", "grade-sheet-${(r.record?.rollNo ?: "me").filter { it.isLetterOrDigit() }}-$today.pdf")
    }

    private fun save(ctx: Context, doc: PdfDocument, folder: String, name: String): File {
        // listFiles returns null if the folder could not be created, and in that case nothing is
        // deleted.
        val dir = File(ctx.cacheDir, folder).apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, name)
        // The document is closed in finally, so it is released even if the write throws.
        try {
            FileOutputStream(out).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return out
    }

    /** Open the share sheet for a file this class wrote. */
    fun share(ctx: Context, f: File, subject: String): Intent {
        // The authority must match a FileProvider declared with this name, and the file's folder
        // must be one that provider exposes; otherwise getUriForFile throws
        // IllegalArgumentException. The read grant lets the app the user chooses open the URI.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.photos", f)
        return Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            subject
        )
    }
}
