package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.CoreError
import app.momentum.account.Person
import app.momentum.account.Post
import app.momentum.account.SocialClient
import app.momentum.account.TrendingTag
import app.momentum.design.tr
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException

class SocialViewModel(application: Application) : AndroidViewModel(application) {
    private var client: SocialClient? = null

    // Timeline state — SnapshotStateMap so the UI reflects mutations immediately.
    // Key: "kind:scopeToken". Values: the loaded Timeline.
    private val timelines = mutableStateMapOf<String, Timeline>()

    // Trending tags, backed by snapshot state.
    var trending: List<TrendingTag> by mutableStateOf(emptyList())
        private set
    private var account: Account? = null

    /** Add or remove this creator from the server's close-friends list. */
    fun setCloseFriend(p: Person, on: Boolean): Job =
        viewModelScope.launch {
            val previous = closeFriends
            // Update optimistically and keep the old list so a failed call can restore it. Turning
            // on drops any entry with the same id first, so a person appears once, sorted by name.
            closeFriends = if (on) {
                (previous.orEmpty().filterNot { it.id == p.id } + p).sortedBy { it.name }
            } else {
                // A null list stays null when turning off, since there is nothing loaded to edit.
                previous?.filterNot { it.id == p.id }
            }
            try { getClient().setCloseFriend(p.id, on) }
            catch (e: Exception) {
                closeFriends = previous
                setNotice(tr("Couldn't update: {0}", handle(e)))
            }
        }

    // ── Server-side mutes ──────────────────────────────────────────────────────────
    // Mute changes stay pending locally until the server confirms them; a failed
    // push stays pending and is tried again on the next sync.

    /**
     * Push pending mute changes to the server, then take its list.  The loop is
     * forgiving: an entry the server rejects as missing or bad (404/400) is marked
     * synced, so it does not wedge every other mute behind it.
     */
    private fun syncMutes(): Job =
        viewModelScope.launch {
            // Captured so the result can be discarded if the account switches mid-sync.
            val userId = account?.userId ?: return@launch
            for (id in MutedAccounts.pendingIds()) {
                val person = MutedAccounts.people[id]
                runCatching {
                    if (person == null) getClient().unmute(id)
                    else getClient().setMute(id, person.posts, person.stories)
                }.onFailure { e ->
                    if (e is CoreError && (e.status == 404 || e.status == 400)) MutedAccounts.synced(id)
                }.onSuccess { MutedAccounts.synced(id) }
            }
            val server = runCatching { getClient().mutes() }
            // A failed fetch is reported but leaves the local list as it was.
            server.exceptionOrNull()?.let { handle(it) }
            val mutes = server.getOrNull() ?: return@launch
            // The account may have changed while the list was loading.
            if (account?.userId != userId) return@launch
            MutedAccounts.replaceFromServer(
                mutes.map { MutedPerson(it.person.id, it.person.name, it.posts, it.stories) }
            )
        }

    /** Push one mute change; a null [now] removes the mute. */
    private fun pushMute(id: String, now: MutedPerson?): Job =
        viewModelScope.launch {
            runCatching {
                if (now == null) getClient().unmute(id)
                else getClient().setMute(id, now.posts, now.stories)
            }.onSuccess { MutedAccounts.synced(id) }
        }

    /**
     * Older matching posts for a pinned topic: pages back through the explore
     * timeline (at most three pages), keeps posts whose caption matches the pin,
     * and drops duplicates.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    internal suspend fun pinnedPosts(kind: String, pin: String): List<Post> {
        val found = mutableListOf<Post>()
        var cursor: Long? = null
        for (attempt in 0 until 3) {
            // Only tag pins go to the server as a filter; other pins match on the client against
            // captions.
            val page = getClient().timeline(kind, "explore", cursor, if (Pins.isTag(pin)) pin else "")
            found += page.posts.filter { Pins.matches(pin, it.caption) }
            // The next page starts from the last post's seq. An empty page ends paging.
            cursor = page.posts.lastOrNull()?.seq
            if (!page.hasMore || cursor == null) break
        }
        // A post seen on more than one page is kept once, as first found.
        return found.distinctBy { it.id }
    }

    // Pinned topics.
    fun pinTopic(kind: String, pin: String): Boolean = FeedPins.pin(kind, pin)

    /** Unpin a topic. If the rail's current scope is that pin, the selection goes
     *  back to the For You filter. */
    fun unpinTopic(kind: String, pin: String) {
        FeedPins.unpin(kind, pin)
        val current = Pins.of(scope(kind))
        if (current != null && Pins.same(current, pin)) {
            chooseScope(kind, "foryou")
        }
        // Drop cached pages for the unpinned topic.
        for (key in timelines.keys.filter { it.startsWith("$kind:${Pins.scope(pin)}:") }) {
            timelines -= key
        }
    }

    /** Captions of every cached post in this rail's timelines. */
    fun recentCaptions(kind: String): List<String> =
        timelines.filterKeys { it.startsWith("$kind:") }
            .values.flatMap { t -> t.posts.map { it.caption } }
}
