/*
 * Holds a view model, a profile and a kind, so that run asks the view model for more connections
 * using the profile's id and that kind.
 */
package app.momentum.spaces

import app.momentum.account.Profile

private class LoadMoreConnections(
    private val profiles: ProfileViewModel,
    private val profile: Profile,
    private val kind: String,
) {
    fun run() {
        profiles.moreConnections(profile.id, kind)
    }
}
