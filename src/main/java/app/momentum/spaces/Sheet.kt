package app.momentum.spaces

/**
 * The workbook the engine works on: sparse raw contents keyed by A1 ref, plus
 * a memoizing evaluator where formula references resolve to the referenced
 * cell's value. Raw values carry what was typed — `=…` formulas or literals.
 */
class Sheet(initial: Map<String, String> = emptyMap(), var name: String = "Sheet1") {

    private val raw: MutableMap<String, String> = LinkedHashMap()
    private val cache: MutableMap<String, CellValue> = HashMap()

    init {
        for ((ref, v) in initial) set(ref, v)
    }

    /** The sparse raw contents. */
    val cells: Map<String, String> get() = raw

    /** Raw content of a cell; "" for an empty cell. */
    fun raw(ref: String): String = raw[ref.uppercase()] ?: ""

    fun raw(row: Int, col: Int): String = raw[CellRef.name(row, col)] ?: ""

    fun set(ref: String, value: String) {
        val key = ref.uppercase().replace("$", "")
        require(CellRef.parse(key) != null) { "Not a cell: $ref" }
        if (value.isEmpty()) raw.remove(key) else raw[key] = value
        cache.clear()
    }

    fun set(row: Int, col: Int, value: String) = set(CellRef.name(row, col), value)

    val usedRows: Int get() = (raw.keys.maxOfOrNull { CellRef.parse(it)!!.first } ?: 0) + 1
    val usedCols: Int get() = (raw.keys.maxOfOrNull { CellRef.parse(it)!!.second } ?: 0) + 1

    fun value(ref: String): CellValue = eval(ref.uppercase().replace("$", ""), HashSet())
    fun value(row: Int, col: Int): CellValue = value(CellRef.name(row, col))

    /**
     * Grid display: a literal numeric cell showing a percent input renders as
     * typed (`12%` not `0.12`); everything else renders canonically.
     */
    fun display(row: Int, col: Int): String {
        val v = value(row, col)
        val typed = raw(row, col).trim()
        if (v is CellValue.Num && typed.endsWith("%") && !typed.startsWith("=")) return typed
        return v.display()
    }

    fun isFormula(row: Int, col: Int): Boolean = raw(row, col).startsWith("=") && raw(row, col).length > 1

    private fun eval(key: String, visiting: HashSet<String>): CellValue {
        cache[key]?.let { return it }
        val content = raw[key] ?: return CellValue.Empty
        if (!visiting.add(key)) return CellValue.Err("#CYCLE!")
        val result = if (content.startsWith("=") && content.length > 1) {
            try {
                Formula(content.substring(1)) { r -> eval(r, visiting) }.evaluate().let {
                    if (it is CellValue.Empty) CellValue.Num(0.0) else it
                }
            } catch (e: Formula.Problem) {
                CellValue.Err(e.code)
            } catch (e: StackOverflowError) {
                CellValue.Err("#CYCLE!")
            }
        } else {
            literal(content)
        }
        visiting.remove(key)
        cache[key] = result
        return result
    }

    companion object {
        /**
         * Literal parsing: leading `'` forces text (stripped); else number
         * (incl. `%`), bool, or text.
         */
        fun literal(text: String): CellValue {
            if (text.startsWith("'")) return if (text.length > 1) CellValue.Text(text.substring(1)) else CellValue.Empty
            val t = text.trim()
            if (t.isEmpty()) return CellValue.Empty
            if (t.equals("TRUE", true)) return CellValue.Bool(true)
            if (t.equals("FALSE", true)) return CellValue.Bool(false)
            number(t)?.let { return CellValue.Num(it) }
            return CellValue.Text(text)
        }

        private val NUM = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?%?$")

        fun number(t: String): Double? = when {
            !NUM.matches(t) -> null
            t.endsWith("%") -> t.dropLast(1).toDoubleOrNull()?.div(100)
            else -> t.toDoubleOrNull()
        }
    }
}
