/*
 * Callback that, when invoked, asks the profile view model to open the held person's id.
 */
package app.momentum.spaces

import app.momentum.account.Person

internal class OpenPersonProfileAction(
    private val profiles: ProfileViewModel,
    private val p: Person,
) : () -> Unit {
    override fun invoke() {
        profiles.open(p.id)
    }
}
