/*
 * A click handler that reports the person to onPick as a GroupPick.
 */
package app.momentum.spaces

import app.momentum.account.Person

internal class PersonPickClick(
    private val onPick: (GroupPick) -> Unit,
    private val p: Person,
) : () -> Unit {
    /**
     * For example, id "42" becomes GroupPick("p:42", name, "42").
     */
    override fun invoke(): Unit = onPick(GroupPick("p:${p.id}", p.name, p.id))
}
