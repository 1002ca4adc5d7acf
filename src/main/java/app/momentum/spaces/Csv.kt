/*
 * Converts between CSV text and a Sheet. Reading makes a single pass over the characters, using an
 * in-quotes flag and a row/column cursor, and stores each finished cell through putCell. Writing
 * emits the sheet's used rows and columns as a rectangle. It always uses commas and CRLF endings,
 * whatever separator was read.
 */
package app.momentum.spaces

/** A small, tolerant RFC 4180-style CSV reader and writer. */
object Csv {

    fun read(text: String): Sheet {
        val stripped = text.removePrefix("\uFEFF")
        val first = stripped.lineSequence().firstOrNull().orEmpty()
        // A semicolon is chosen only when the first line has strictly more semicolons than commas.
        // For example, "a;b;c,d" gives 2 against 1, so ';' is used; a tie falls back to ','.
        val sep = if (first.count { it == ';' } > first.count { it == ',' }) ';' else ','
        val sheet = Sheet()
        var row = 0
        var col = 0
        val cell = StringBuilder()
        var started = false
        var inQuotes = false

        fun putCell() {
            // Empty cells are never stored. Cells at or beyond row 1048576 or column 16384 are
            // silently dropped, although the cursor keeps advancing.
            if (cell.isNotEmpty() && row < 1048576 && col < 16384) {
                sheet.set(row, col, cell.toString())
            }
            cell.clear()
            started = false
        }

        var i = 0
        while (i < stripped.length) {
            val c = stripped[i]
            when {
                inQuotes -> when {
                    // Inside quotes, a doubled quote yields one literal quote and skips the second
                    // character; a single quote closes the quoted section.
                    c == '"' -> if (i + 1 < stripped.length && stripped[i + 1] == '"') {
                        cell.append('"')
                        i++
                    } else {
                        inQuotes = false
                    }
                    else -> cell.append(c)
                }
                c == '"' -> {
                    started = true
                    inQuotes = true
                }
                c == sep -> {
                    putCell()
                    col++
                }
                // A carriage return outside quotes is ignored, so both CRLF and LF end a row.
                // Inside quotes it is kept in the cell.
                c == '\r' -> {}
                c == '\n' -> {
                    putCell()
                    row++
                    col = 0
                }
                else -> {
                    cell.append(c)
                    started = true
                }
            }
            i++
        }
        // Flushes a last cell when the text does not end with a newline.
        if (cell.isNotEmpty() || started) putCell()
        return sheet
    }

    fun write(sheet: Sheet): String {
        // An empty sheet produces an empty string rather than blank rows.
        if (sheet.cells.isEmpty()) return ""
        val out = StringBuilder()
        for (r in 0 until sheet.usedRows) {
            for (c in 0 until sheet.usedCols) {
                if (c > 0) out.append(',')
                val value = sheet.display(r, c)
                // Values containing a comma, quote or line break, or with leading or trailing
                // spaces, are wrapped in quotes, and embedded quotes are doubled.
                val needsQuotes =
                    value.any { it == ',' || it == '"' || it == '\n' || it == '\r' } ||
                        value.startsWith(" ") ||
                        value.endsWith(" ")
                if (needsQuotes) out.append('"').append(value.replace("\"", "\"\"")).append('"') else out.append(value)
            }
            out.append("\r\n")
        }
        return out.toString()
    }
}
