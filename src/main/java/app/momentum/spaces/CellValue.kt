package app.momentum.spaces

/**
 * A computed spreadsheet value.
 *
 * ## Display formatter contract
 *
 * [display] renders numbers through [Companion.formatNumber]:
 *  - Non-finite (`NaN`, `±Inf`) → `#NUM!`.
 *  - Whole-number values ([v] integral and below `1e15` magnitude) → no decimal point
 *    (`42`, not `42.0`).
 *  - Fractional values → up to 10 significant digits, trailing zeros stripped
 *    (`0.1`, not `0.1000000000`).
 *  - Large (`>= 1e15`) or unusually small (`< 1e-9` and nonzero) values → scientific
 *    notation (`1E+15`, `1E-10`).
 */
sealed class CellValue {
    object Empty : CellValue()
    data class Num(val v: Double) : CellValue()
    data class Text(val v: String) : CellValue()
    data class Bool(val v: Boolean) : CellValue()
    data class Err(val code: String) : CellValue()

    fun display(): String = when (this) {
        is Empty -> ""
        is Num -> formatNumber(v)
        is Text -> v
        is Bool -> if (v) "TRUE" else "FALSE"
        is Err -> code
    }

    companion object {
        /** See class doc for the contract. */
        fun formatNumber(v: Double): String {
            if (v.isNaN() || v.isInfinite()) return "#NUM!"
            // Zero and -0.0 stop here and print "0", so the small-value test below never sees
            // zero. 1e15 itself falls through and prints "1E+15".
            if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e15) return v.toLong().toString()
            // Cap at 10 significant digits so e.g. 1/3 reads as 0.3333333333.
            val bd = java.math.BigDecimal(v).round(java.math.MathContext(10)).stripTrailingZeros()
            return if (kotlin.math.abs(v) >= 1e15 || kotlin.math.abs(v) < 1e-9) bd.toString() else bd.toPlainString()
        }
    }
}
