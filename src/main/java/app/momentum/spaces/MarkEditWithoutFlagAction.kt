/*
 * Text-change callback for one person's second mark field. It keeps the captured i in the first
 * slot and writes the cleaned text into the second.
 */
package app.momentum.spaces

import app.momentum.account.UniPerson

internal class MarkEditWithoutFlagAction(
    private val vm: RecordsViewModel,
    private val s: UniPerson,
    private val i: String,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        // The third slot is always reset to false here. The text is cleaned the same way: "7,25x"
        // gives "725".
        vm.edits.put(s.userId, Triple(
            first = i,
            second = text.filter { it.isDigit() || it == '.' }.take(6),
            third = false,
        ))
    }
}
