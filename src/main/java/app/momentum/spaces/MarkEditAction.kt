/*
 * Text-change callback for one person's first mark field. It stores the cleaned text in the first
 * slot of that person's entry in the view model's edits, and keeps the captured x and ab.
 */
package app.momentum.spaces

import app.momentum.account.UniPerson

internal class MarkEditAction(
    private val vm: RecordsViewModel,
    private val s: UniPerson,
    private val x: String,
    private val ab: Boolean,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        // The filter keeps only digits and dots, then take keeps the first six characters. For
        // example, "9a.5b" gives "9.5", and "12.34567" gives "12.345".
        vm.edits.put(s.userId, Triple(
            first = text.filter { it.isDigit() || it == '.' }.take(6),
            second = x,
            third = ab,
        ))
    }
}
