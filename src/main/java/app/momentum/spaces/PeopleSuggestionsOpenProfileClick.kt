/*
 * Click handler bound to one person: calling it passes that person's id to openProfile.
 */
package app.momentum.spaces

import app.momentum.account.Person

internal class PeopleSuggestionsOpenProfileClick(
    private val openProfile: Function1<String, Unit>,
    private val person: Person,
) : Function0<Unit> {
    override fun invoke() {
        openProfile.invoke(person.id)
    }
}
