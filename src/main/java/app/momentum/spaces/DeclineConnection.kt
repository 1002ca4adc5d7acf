/*
 * Binds one profile card so that calling this with no arguments passes that card and false to the
 * view model's answer.
 */
package app.momentum.spaces

import app.momentum.account.ProfileCard

internal class DeclineConnection(
    private val profiles: ProfileViewModel,
    private val card: ProfileCard,
) : () -> Unit {
    override fun invoke() {
        profiles.answer(card, false)
    }
}
