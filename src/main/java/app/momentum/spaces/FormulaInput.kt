package app.momentum.spaces

/**
 * Pure formula-editor decisions.
 * [wantsReference] is true when the text before the cursor of a formula ends in an operator or separator.
 */
object FormulaInput {

    fun wantsReference(text: String, cursor: Int): Boolean {
        if (!text.startsWith("=")) return false
        // The cursor is clamped, and trailing spaces are ignored, so "=A1+ " still wants a
        // reference.
        val prefix = text.substring(0, cursor.coerceIn(0, text.length)).trimEnd()
        return prefix.isNotEmpty() && prefix.last() in "=+-*/^&(,:;<>"
    }

}
