package app.momentum.spaces

import androidx.compose.runtime.MutableState

// Pull-to-refresh for the activity tab: reload the activity, then the request
// count and the tags.
private suspend fun refreshActivityPage(social: SocialViewModel, profiles: ProfileViewModel, pulling: MutableState<Boolean>) {
    // Stays on until the activity and tag jobs finish; the request count isn't awaited.
    pulling.value = true
    social.refreshActivity().join()
    profiles.loadRequestCount()
    profiles.loadTags().join()
    pulling.value = false
}
