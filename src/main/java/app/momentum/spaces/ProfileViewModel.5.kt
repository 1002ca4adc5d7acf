package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreError
import app.momentum.account.Highlight
import app.momentum.account.Post
import app.momentum.account.ProfileCard
import app.momentum.account.ProfileClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Must be assigned before any loader runs; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client: ProfileClient

    companion object

    // Loads the next page of connections of the given kind; requests are not paged.
    
    fun moreConnections(id: String, kind: String) = viewModelScope.launch {
        val current = getConnections()
        // A null cursor means the last page is already loaded.
        val next = current.next ?: return@launch
        // Skips while a page is in flight, so repeated calls can't fetch the same cursor twice.
        if (current.loadingMore || kind == "requests") return@launch
        setConnections(current.copy(loadingMore = true))
        val updated = try {
            val (more, cursor) = client.connections(id, kind, next)
            // distinctBy keeps the first copy of each id, so overlap between pages never shows a
            // card twice.
            current.copy(
                items = (current.items + more).distinctBy { it.id },
                next = cursor, loadingMore = false,
            )
        } catch (e: Exception) {
            notice(handle(e))
            // On failure the old cursor is kept, so the next call retries the same page.
            current.copy(loadingMore = false)
        }
        setConnections(updated)
    }

    // Accept or decline a pending follow request; on accept they may now see
    // private posts.
    
    fun answer(card: ProfileCard, accept: Boolean) = viewModelScope.launch {
        try {
            client.answerRequest(card.id, accept)
            val c = getConnections()
            setConnections(c.copy(items = c.items.filter { it.id != card.id }))
            // Clamped so a count already at 0 never shows -1 on the badge.
            requestCount = (requestCount - 1).coerceAtLeast(0)
            notice(if (accept) "${card.displayName} can now see your posts."
            else "Request removed.")
            load("me", true)
        } catch (e: Exception) {
            notice("Couldn't update: ${handle(e)}")
        }
    }

    
    var requestCount: Int by mutableStateOf(0)
        private set

    // The pending-request count for the badge on your own profile. Only a
    // private account is asked for its requests; otherwise the count is zero.
    
    fun loadRequestCount() = viewModelScope.launch {
        // A failed fetch falls back to the cached profile; with neither, the count is left as it
        // was.
        val me = runCatching { client.get("me") }.getOrNull()
            ?.also { store(it) }
            ?: state("me").profile
            ?: return@launch
        if (!me.`private`) { requestCount = 0; return@launch }
        // If listing requests fails, the previous count is kept rather than reset to zero.
        requestCount = runCatching { client.requests().size }.getOrElse { requestCount }
    }

    /// Highlights per profile id, once fetched.
    
    val highlights: SnapshotStateMap<String, List<Highlight>> = mutableStateMapOf()

    // Archived posts; empty until fetched.
    var archive: List<Post> by mutableStateOf(emptyList())
        private set

    
    fun loadHighlights(id: String) = viewModelScope.launch {
        runCatching { client.highlights(id) }
            .onSuccess { highlights[id] = it }
            .onFailure { cause ->
                // A failure leaves the map untouched and stays silent, except
                // an expired session, which is passed on to handle.
                if (cause is CoreError && cause.unauthorized) handle(cause)
            }
    }

}
