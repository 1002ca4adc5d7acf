package app.momentum.account

import java.util.Locale

/**
 * Reads the admin people import file. A real RFC-4180 cell reader, so a quoted
 * value can carry a comma or a line break instead of splitting the row, which a
 * naive split(',') would get wrong.
 */
object PeopleCsv {

    /** At most this many people are read from one file. */
    const val MAX_ROWS = 1000

    /** The people read from a file, each with the source line it came from, for error messages. */
    data class Parsed(
        val rows: List<PersonRow>,
        val lines: List<Int>,
        /** A reason the file cannot be read at all. Null once parsed cleanly. */
        val problem: String? = null,
    )

    /**
     * Read the raw cells of every data row, keeping the file line number. The
     * delimiter is the one that occurs most often on the first line, so the file
     * reads the same whether the export used commas, semicolons, or tabs.
     */
    fun cells(text: String): List<Pair<Int, List<String>>> {
        val clean = text.removePrefix("\uFEFF")
        val firstLine = clean.split(Regex("""\r?\n"""), limit = 2).first()
        /**
         * maxBy keeps the first of equal counts, so a tie, or a first line with no delimiter at
         * all, reads as comma-separated.
         */
        val delimiter = listOf(',', ';', '\t').maxBy { d -> firstLine.count { it == d } }

        val rows = mutableListOf<Pair<Int, List<String>>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var line = 1
        var rowStart = 1

        fun endRow() {
            row.add(cell.toString())
            cell.clear()
            // A blank line in a spreadsheet export is not a person.
            if (row.any { it.isNotBlank() }) rows.add(rowStart to row)
            row = mutableListOf()
        }

        var i = 0
        while (i < clean.length) {
            val c = clean[i]
            when {
                inQuotes -> when {
                    c != '"' -> {
                        // Line breaks inside quotes still advance the count, so later rows report
                        // their true file line while this row keeps its starting line.
                        if (c == '\n') line++
                        cell.append(c)
                    }
                    // A doubled quote inside quotes is one literal quote. A single one closes the
                    // quoted part.
                    i + 1 < clean.length && clean[i + 1] == '"' -> { cell.append('"'); i++ }
                    else -> inQuotes = false
                }
                // A quote opens quoting only at the start of a cell. Elsewhere it is kept as text.
                c == '"' && cell.isEmpty() -> inQuotes = true
                c == delimiter -> { row.add(cell.toString()); cell.clear() }
                c == '\n' || c == '\r' -> {
                    // CRLF is one break. A lone CR also ends a row.
                    if (c == '\r' && i + 1 < clean.length && clean[i + 1] == '\n') i++
                    endRow()
                    line++
                    rowStart = line
                }
                else -> cell.append(c)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) endRow()
        return rows
    }

    fun parse(text: String): Parsed {
        val cells = cells(text)
        if (cells.isEmpty()) return Parsed(emptyList(), emptyList(), "The file is empty.")

        // A column we cannot read stops the import. A column the file simply
        // leaves blank is fine.
        val header = cells.first().second.map { COLUMNS[it.trim().lowercase(Locale.ROOT).replace(Regex("""[\s.-]+"""), "_")] }
        // Blank header cells are allowed, and their data cells are dropped.
        val unknown = cells.first().second.filterIndexed { i, raw -> header[i] == null && raw.isNotBlank() }
        if (unknown.isNotEmpty()) {
            return Parsed(
                emptyList(),
                emptyList(),
                "Unknown columns: ${unknown.joinToString(", ")}. Use: name, roll_no, role, programme, batch, classes, email, phone.",
            )
        }
        // These are mapped names, so a "role" or "roles" column satisfies this.
        if ("name" !in header || "roles" !in header) {
            return Parsed(emptyList(), emptyList(), "The file needs at least the name and role columns.")
        }

        val data = cells.drop(1)
        if (data.isEmpty()) return Parsed(emptyList(), emptyList(), "The file has no people in it, only the column names.")
        // An oversized file is refused whole, not cut to the first MAX_ROWS.
        if (data.size > MAX_ROWS) {
            return Parsed(emptyList(), emptyList(), "Up to $MAX_ROWS people at a time. Split the list into smaller files.")
        }

        // For example, "Math; Art|" gives [Math, Art].
        fun splitList(v: String): List<String> =
            v.split(Regex("[;|]")).map { it.trim() }.filter { it.isNotEmpty() }

        // Missing trailing cells read as blank, and cells past the header are ignored. When two
        // headers map to one field, the later column wins.
        val parsed = data.map { (line, parts) ->
            val v = header.indices
                .mapNotNull { i -> header[i]?.let { col -> col to (parts.getOrElse(i) { "" }).trim() } }
                .toMap()
            PersonRow(
                name = v["name"] ?: "",
                rollNo = v["rollNo"]?.takeIf { it.isNotEmpty() },
                roles = splitList((v["roles"] ?: "").lowercase(Locale.ROOT)),
                programme = v["programme"]?.takeIf { it.isNotEmpty() },
                batch = v["batch"]?.takeIf { it.isNotEmpty() },
                classes = splitList(v["classes"] ?: ""),
                email = v["email"]?.takeIf { it.isNotEmpty() },
                phone = v["phone"]?.takeIf { it.isNotEmpty() },
            ) to line
        }
        // rows and lines are parallel, so lines[i] is the file line of rows[i].
        return Parsed(parsed.map { it.first }, parsed.map { it.second })
    }

    /**
     * Keys are headers after trimming, lowercasing and turning runs of space, dot or dash into
     * "_". For example, "Roll No" becomes "roll_no".
     */
    val COLUMNS: Map<String, String> = mapOf(
        "name" to "name",
        "full_name" to "name",
        "student_name" to "name",
        "roll_no" to "rollNo",
        "rollno" to "rollNo",
        "roll_number" to "rollNo",
        "staff_no" to "rollNo",
        "id_no" to "rollNo",
        "role" to "roles",
        "roles" to "roles",
        "programme" to "programme",
        "program" to "programme",
        "batch" to "batch",
        "year" to "batch",
        "classes" to "classes",
        "class" to "classes",
        "email" to "email",
        "email_address" to "email",
        "phone" to "phone",
        "mobile" to "phone",
        "phone_number" to "phone",
    )
}
