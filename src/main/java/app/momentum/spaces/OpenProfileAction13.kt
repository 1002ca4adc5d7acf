/*
 * Callback that, when invoked, passes the held profile card's id to the profile view model's open.
 */
package app.momentum.spaces

import app.momentum.account.ProfileCard

private class OpenProfileAction13(
    private val profiles: ProfileViewModel,
    private val c: ProfileCard,
) : () -> Unit {
    override fun invoke() {
        profiles.open(c.id)
    }
}
