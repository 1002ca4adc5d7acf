package app.momentum.spaces

/**
 * A1 notation helpers.
 *
 * Coordinates are 0-indexed: [parse] returns `(row, col)` starting at 0, and [colIndex] walks
 * `A=0, B=1, Z=25, AA=26, ...`. [name] inverts [parse] and adds 1 to the row before stringifying
 * (`row=0, col=0` → `A1`). [colName] and [colIndex] are pure column math.
 */
internal object CellRef {
    /** Spreadsheet bounds. */
    const val MAX_ROWS = 1_048_576
    const val MAX_COLS = 16_384

    private val REF = Regex("^\\$?([A-Za-z]{1,3})\\$?([0-9]{1,7})$")

    fun colName(c: Int): String {
        var n = c + 1
        val sb = StringBuilder()
        while (n > 0) {
            // Decrementing first gives base 26 with no zero digit. For c=26, n=27 becomes 26,
            // which appends 'A' and leaves n=1, which appends another 'A', giving "AA".
            n--
            sb.append(('A' + n % 26))
            n /= 26
        }
        return sb.reverse().toString()
    }

    fun colIndex(name: String): Int {
        var c = 0
        // Letters are not validated here. "AA" gives 1*26+1=27, minus 1, so 26.
        for (ch in name.uppercase()) c = c * 26 + (ch - 'A' + 1)
        return c - 1
    }

    /** name(row,col) → "A1" for 0-indexed cells. */
    fun name(row: Int, col: Int): String = colName(col) + (row + 1)

    /** parse("B2") → Pair(1,1). */
    fun parse(ref: String): Pair<Int, Int>? {
        val m = REF.matchEntire(ref.trim()) ?: return null
        val col = colIndex(m.groupValues[1])
        val row = m.groupValues[2].toInt() - 1
        // Three letters reach "ZZZ"=18277, past MAX_COLS, and row "0" parses to -1, so both are
        // rejected here.
        if (row !in 0 until MAX_ROWS || col !in 0 until MAX_COLS) return null
        return Pair(row, col)
    }

    /** Shift each relative ref in [formula] by (dRow,dCol); $-anchored axes stay put; string
     * literals and function names are left intact. Refs shifted below column A or row 1 become `#REF!`. */
    fun shift(formula: String, dRow: Int, dCol: Int): String {
        // With no offset the formula comes back exactly as typed, and no ref is turned into #REF!.
        if (dRow == 0 && dCol == 0) return formula
        val out = StringBuilder()
        val pat = Regex("(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]{1,7})")
        var i = 0
        while (i < formula.length) {
            val ch = formula[i]
            if (ch == '"') {
                // Copy a string literal verbatim so a quoted code isn't mistaken for a ref.
                val end = formula.indexOf('"', i + 1).let { if (it < 0) formula.length - 1 else it }
                out.appendRange(formula, i, end + 1)
                i = end + 1
                continue
            }
            // Candidate only where the previous char isn't a word char, '_' or '.'.
            val at = i == 0 || (!formula[i - 1].isLetterOrDigit() && formula[i - 1] != '_' && formula[i - 1] != '.')
            val m = if (at) pat.matchAt(formula, i) else null
            val end = m?.range?.last?.plus(1)
            // A ref immediately followed by `(` is a function call, not a cell — leave it.
            if (m != null && (end == formula.length || !formula[end!!].isLetterOrDigit() && formula[end] != '(' && formula[end] != '_')) {
                val (d1, col, d2, numStr) = m.destructured
                val ci = if (d1.isEmpty()) colIndex(col) + dCol else colIndex(col)
                // The row stays 1-based here, so ri<1 means the ref moved above row 1.
                val ri = (if (d2.isEmpty()) numStr.toInt() + dRow else numStr.toInt())
                if (ci < 0 || ri < 1) {
                    out.append("#REF!")
                } else {
                    out.append(d1).append(colName(ci)).append(d2).append(ri)
                }
                i = end!!
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }
}
