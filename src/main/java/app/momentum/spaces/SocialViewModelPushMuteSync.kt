/*
 * Sends one author's local mute change to the server, marks it synced, then clears cached feed
 * timelines and reloads stories only where content becomes visible again. If the call fails, the
 * local change stands and a notice is shown; a 404 is instead marked synced, as on success.
 */
package app.momentum.spaces

import app.momentum.account.CoreError
import app.momentum.design.tr

internal suspend fun SocialViewModel.pushMuteSync(now: MutedPerson?, authorId: String) {
    try {
        // A null mute means a full unmute; otherwise posts and stories are sent as separate flags.
        if (now == null) client.unmute(authorId) else client.setMute(authorId, now.posts, now.stories)
        MutedAccounts.synced(authorId)
        // Cached feed timelines are dropped so they reload with the new mute state.
        if (now == null || !now.posts) {
            // Keys match on their second colon-separated part, so "x:foryou" is dropped and a key
            // without a colon is kept.
            timelines.keys.filter { it.split(':').getOrNull(1) in setOf("foryou", "following", "explore", "pin") }
                .forEach { timelines.remove(it) }
            forYouVersion++
        }
        if (now == null || !now.stories) loadStories()
    } catch (e: Exception) {
        if (e is CoreError && e.status == 404) MutedAccounts.synced(authorId)
        else notice = tr("Saved on this phone. It will sync with Momentum later.")
    }
}
