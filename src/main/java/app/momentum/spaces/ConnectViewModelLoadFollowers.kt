/*
 * Loads followers for me by passing the "followers" key to all, so results and failures come
 * straight from all.
 */
package app.momentum.spaces

import app.momentum.account.ProfileCard

suspend fun ConnectViewModel.loadFollowers(me: String): List<ProfileCard> = all(me, "followers")
