/*
 * A zero-argument action that hands the captured Person to the pick callback each time it runs.
 */
package app.momentum.spaces

import app.momentum.account.Person

internal class MentionPickAction(
    private val pick: (Person) -> Unit,
    private val p: Person,
) : () -> Unit {
    override fun invoke() {
        pick(p)
    }
}
