package app.momentum.spaces

import app.momentum.account.Person

/** Follow (or request to follow) / unfollow someone. Optimistic. */
suspend fun SocialViewModel.followUser(person: Person) {
    // A follow and a pending request both count as on, so either one turns off. Requested is
    // cleared either way.
    val nowFollowing = !person.following && !person.requested
    people = people.map {
        if (it.id == person.id) it.copy(following = nowFollowing, requested = false) else it
    }
    // A suggestion card shows the follow, or the request a private profile gets, at once.
    suggestions = suggestions?.map {
        if (it.id == person.id) it.copy(following = nowFollowing && !person.`private`, requested = nowFollowing && person.`private`) else it
    }
    try {
        client.follow(person.id, nowFollowing)
    } catch (e: Exception) {
        // Restores the person exactly as passed in, including any pending request.
        people = people.map { if (it.id == person.id) person else it }
        suggestions = suggestions?.map { if (it.id == person.id) person else it }
        notice = "Couldn't update: ${handle(e)}"
        return
    }
    // Drop the cached following feeds, and re-read rather than guess.
    timelines.keys.filter { it.contains(":following:") }
        .forEach { timelines.remove(it) }
    try {
        people = client.people(lastPeopleQuery)
    } catch (e: Exception) {
        // The follow went through; keep the optimistic state shown above.
    }
}
