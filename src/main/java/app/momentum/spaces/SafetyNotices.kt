package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.momentum.account.SafetyClient
import app.momentum.account.SafetyNotice

/** The signed-in account's safety notices, shared by the banner, the Activity list and the background check. */
object SafetyNotices {
    var items by mutableStateOf<List<SafetyNotice>>(emptyList())
        private set
    var unread by mutableIntStateOf(0)
        private set
    /** Bumped when a notice arrives while the app is open, so the loader refreshes at once. */
    var poke by mutableIntStateOf(0)
    /** True while the notices list is shown. */
    var open by mutableStateOf(false)

    suspend fun refresh(client: SafetyClient) {
        val (list, count) = client.notices()
        items = list
        unread = count
    }

    /** Forgets the notices on sign-out. */
    fun clear() {
        items = emptyList()
        unread = 0
    }
}
