package app.momentum.account

import java.util.Locale

/**
 * Turns a hand-written list plus the PDFs themselves into what a book needs:
 * a title, an author, a subject and a description.
 */
object BookBatch {

    data class Meta(
        val title: String,
        val author: String,
        val subject: String,
        val description: String = "",
    )

    /**
     * One row of the list. A blank title, author or subject falls back to the
     * PDF's own metadata, then to the filename or the given subject.
     */
    data class Row(
        val file: String,
        val title: String,
        val author: String,
        val subject: String,
        val description: String,
    )

    /**
     * Named List, which shadows Kotlin's, so the standard type is fully qualified here.
     */
    data class List(val rows: Map<String, Row>, val problems: kotlin.collections.List<String>)

    /**
     * Matching is forgiving: case, spacing, underscores and dashes, the
     * ".pdf" extension and a trailing "(2)" are ignored.
     */
    fun key(fileName: String): String = fileName.trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\.pdf$"), "")
        .replace(Regex("\\s*\\(\\d+\\)$"), "")
        .replace(Regex("[\\s_-]+"), "")

    /** Title + author from the PDF's own metadata. */
    fun pdfInfo(bytes: ByteArray): Pair<String?, String?> {
        /**
         * ISO-8859-1 maps every byte to exactly one character, so regexes can run over binary PDF
         * data and char codes equal byte values.
         */
        val raw = String(bytes, Charsets.ISO_8859_1)
        return pdfField(raw, "Title") to pdfField(raw, "Author")
    }

    // PDF text strings are literal "(...)" — with escapes, nested parens, and
    // UTF-16 (BOM-prefixed) — or hex. The last occurrence of the key wins.
    private fun pdfField(raw: String, key: String): String? {
        val at = Regex("/$key\\s*([(<])").findAll(raw).lastOrNull() ?: return null
        val start = at.range.last + 1
        val value = if (at.groupValues[1] == "(") literal(raw, start) else hex(raw, start)
        val clean = value?.replace(Regex("\\s+"), " ")?.trim() ?: return null
        // Values shorter than two characters, or holding no letter at all, count as absent.
        if (clean.length < 2 || !clean.any { it.isLetter() }) return null
        // Word's auto-title is not evidence of anything.
        if (clean.startsWith("Microsoft Word") || clean.equals("untitled", true)) return null
        return clean
    }

    private fun literal(raw: String, start: Int): String? {
        val out = StringBuilder()
        var depth = 1
        var i = start
        // The scan is capped at 600 characters. A string not closed by then leaves depth above
        // zero and yields null.
        while (i < raw.length && i < start + 600) {
            val c = raw[i]
            when {
                c == '\\' && i + 1 < raw.length -> {
                    val n = raw[++i]
                    out.append(when (n) { 'n', 'r', 't' -> ' '; else -> n })
                }
                c == '(' -> { depth++; out.append(c) }
                // The final closing paren breaks before being appended, so it never reaches the
                // text.
                c == ')' -> { if (--depth == 0) break else out.append(c) }
                else -> out.append(c)
            }
            i++
        }
        if (depth != 0) return null
        val text = out.toString()
        if (text.startsWith("þÿ"))
            // In ISO-8859-1 these two characters are the bytes FE FF, the UTF-16BE byte order
            // mark. Since each character holds one byte, mapping codes back to bytes recovers the
            // raw string.
            return text.drop(2).map { it.code.toByte() }.toByteArray().toString(Charsets.UTF_16BE)
        return text
    }

    private fun hex(raw: String, start: Int): String? {
        // The closing '>' must lie within 1200 characters of the start, or there is no value.
        val end = raw.indexOf('>', start).takeIf { it in start..start + 1200 } ?: return null
        // Whitespace between hex digits is dropped. An odd digit count or a non-hex letter rejects
        // the whole value.
        val bytes = raw.substring(start, end).filter { it.isLetterOrDigit() }
        if (bytes.length % 2 != 0 || bytes.any { it !in "0123456789abcdefABCDEF" }) return null
        val b = bytes.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return if (b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte())
            String(b, 2, b.size - 2, Charsets.UTF_16BE) else String(b, Charsets.ISO_8859_1)
    }

    /**
     * Parses CSV or TSV (tab-separated when the header holds a tab); quoted
     * cells may hold the separator. The header names the columns; nothing
     * else is assumed about order.
     */
    fun parseList(text: String): List {
        val lines = text.lines().map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return List(emptyMap(), listOf("The list is empty."))
        val sep = if (lines[0].contains('\t')) '\t' else ','
        val header = split(lines[0], sep).map { it.trim().lowercase(Locale.ROOT) }
        // Headers match by exact name or prefix, and the leftmost matching column wins.
        fun col(vararg names: String) = header.indexOfFirst { h -> names.any { h == it || h.startsWith(it) } }
        val file = col("file", "filename", "pdf")
        val title = col("title", "book")
        val author = col("author", "authors", "writer")
        val subject = col("subject", "department", "course")
        val desc = col("description", "about", "notes")
        if (file < 0) return List(emptyMap(), listOf(
            "The first row must name the columns, with a “file” column (the PDF's file name).",
        ))
        val rows = mutableMapOf<String, Row>()
        val problems = mutableListOf<String>()
        lines.drop(1).forEachIndexed { n, line ->
            val cells = split(line, sep)
            fun at(i: Int) = if (i < 0) "" else cells.getOrNull(i)?.trim().orEmpty()
            val f = at(file)
            if (f.isBlank()) { problems += "Line ${n + 2}: no file name."; return@forEachIndexed }
            // Duplicates are found by normalized key, so "My Book.pdf" and "my_book (2).PDF"
            // clash. The first row is kept.
            if (key(f) in rows) { problems += "Line ${n + 2}: $f is listed twice."; return@forEachIndexed }
            rows[key(f)] = Row(
                file = f,
                title = at(title).take(160),
                author = at(author).take(160),
                subject = at(subject).take(80),
                description = at(desc).take(2000),
            )
        }
        return List(rows, problems)
    }

    private fun split(line: String, sep: Char): kotlin.collections.List<String> {
        val cells = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote stands for one literal quote.
                c == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> { cell.append('"'); i++ }
                c == '"' -> quoted = !quoted
                c == sep && !quoted -> { cells.add(cell.toString()); cell.clear() }
                else -> cell.append(c)
            }
            i++
        }
        // The last cell is always added, so "a," gives two cells.
        cells.add(cell.toString())
        return cells
    }

    /**
     * A non-blank list cell wins; otherwise the PDF's metadata, then the
     * file name (title) or the given subject.
     */
    fun meta(fileName: String, info: Pair<String?, String?>, row: Row?, subject: String): Meta {
        val title = row?.title?.takeIf { it.isNotBlank() } ?: info.first?.take(160) ?: titleFromFile(fileName)
        val author = row?.author?.takeIf { it.isNotBlank() } ?: info.second?.take(160) ?: ""
        val rowSubject = row?.subject?.takeIf { it.isNotBlank() } ?: subject.trim().take(80)
        // The description comes only from the list, never from the PDF.
        return Meta(title, author, rowSubject, row?.description ?: "")
    }

    /** Which required field is blank for this book. */
    fun missing(m: Meta): kotlin.collections.List<String> =
        listOfNotNull(
            "title".takeIf { m.title.isBlank() },
            "author".takeIf { m.author.isBlank() },
            "subject".takeIf { m.subject.isBlank() },
        )

    fun titleFromFile(name: String): String {
        var s = name.replace(Regex("\\.pdf$", RegexOption.IGNORE_CASE), "")
        // A dash is replaced only between non-spaces, so "intro_to-algebra.pdf" becomes "Intro to
        // algebra", while "a - b" keeps its dash.
        s = s.replace(Regex("[_]+|(?<=\\S)-(?=\\S)"), " ").replace(Regex("\\s+"), " ").trim()
        if (s.isNotEmpty()) s = s[0].uppercase(Locale.ROOT) + s.substring(1)
        return s.take(160)
    }

}
