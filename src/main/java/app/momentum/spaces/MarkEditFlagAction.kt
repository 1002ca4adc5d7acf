/*
 * Toggle callback that changes only the boolean in a person's edits entry. It rewrites the
 * captured i and x values unchanged.
 */
package app.momentum.spaces

import app.momentum.account.UniPerson

internal class MarkEditFlagAction(
    private val vm: RecordsViewModel,
    private val s: UniPerson,
    private val i: String,
    private val x: String,
) : Function1<Boolean, Unit> {
    override fun invoke(flag: Boolean) {
        // The entry is keyed by userId, so first and second come from the values captured when
        // this callback was built, not from later edits.
        vm.edits.put(s.userId, Triple(
            first = i,
            second = x,
            third = flag,
        ))
    }
}
