/*
 * Looks up people for the close-friend picker, leaving out the current profile, keeping at most
 * 30, and returning none on any error.
 */
package app.momentum.spaces

import kotlinx.coroutines.delay

private suspend fun SocialViewModel.searchCloseFriendCandidatesSync(query: String) {
    // Non-blank queries wait 300 ms first; a blank query searches at once.
    if (query.isNotBlank()) delay(300)
    closeFriendSearching = true
    val results = runCatching { client.people(query) }.getOrDefault(emptyList())
    closeFriendCandidates = results.filter { it.id != myProfileId }.take(30)
    closeFriendSearching = false
}
