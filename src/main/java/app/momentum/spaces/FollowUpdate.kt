/*
 * Stores an optimistic guess at the new follow state, then stores the server's result and reloads
 * the user's own profile, or restores the original profile on failure.
 */
package app.momentum.spaces

import androidx.lifecycle.viewModelScope
import app.momentum.account.Profile
import kotlinx.coroutines.launch

/** Follow, unfollow, or cancel a pending request. Private accounts only ever
 *  land in REQUESTED first. */
fun ProfileViewModel.followUpdate(p: Profile) = viewModelScope.launch {
    val wasOff = !p.following && !p.requested
    val optimistic = p.copy(
        following = wasOff && !p.private, requested = wasOff && p.private,
        followers = p.followers + when {
            // E.g. an unfollowed public profile with 10 followers shows following with 11; a
            // private one shows requested with 10; cancelling a request keeps 10.
            wasOff && !p.private -> 1
            p.following -> -1
            else -> 0
        },
    )
    store(optimistic)
    try {
        val r = client.follow(p.id, wasOff)
        store(r)
        social.followChanged(p.id, r.following, r.requested)
        if (r.requested && wasOff) notice("Request sent to ${p.displayName}.")
        myId?.let { load(it, force = true) }
    } catch (e: Exception) {
        // Undoes the optimistic copy.
        store(p)
        notice("Couldn't update: ${handle(e)}")
    }
}
