/*
 * Callback that, when invoked, asks the view model to choose this person's profile by id.
 */
package app.momentum.spaces

import app.momentum.account.Person

internal class ChooseProfileAction(
    private val upi: UpiViewModel,
    private val person: Person,
) : () -> Unit {

    override fun invoke() {
        upi.chooseProfile(person.id)
    }
}
