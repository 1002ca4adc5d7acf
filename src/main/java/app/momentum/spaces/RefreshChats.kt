package app.momentum.spaces

import androidx.compose.runtime.MutableState

/** Refreshes the chats, keeping the refresh indicator on until the refresh job finishes. */
internal suspend fun refreshChats(
    inbox: InboxViewModel,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    // join suspends until the refresh job finishes, keeping the indicator on meanwhile.
    inbox.refresh().join()
    refreshing.value = false
}
