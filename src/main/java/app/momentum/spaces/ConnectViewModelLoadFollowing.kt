/*
 * Loads followed profiles for me by passing the "following" key to all, mirroring loadFollowers.
 */
package app.momentum.spaces

import app.momentum.account.ProfileCard

suspend fun ConnectViewModel.loadFollowing(me: String): List<ProfileCard> = all(me, "following")
