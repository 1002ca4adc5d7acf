package app.momentum.spaces

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Post
import kotlinx.coroutines.launch

class SocialViewModel(application: Application) : AndroidViewModel(application) {

    // Per-timeline pagination state for the paged Content API, keyed by
    // `profileKey`.
    private val profileCursors = mutableMapOf<String, String?>()

    fun loadMoreProfile(id: String, kind: String) {
        val key = profileKey(id, kind)
        val current = timelines[key] ?: return
        // A null cursor means the last page came back without nextCursor, so there is nothing
        // further to fetch.
        val cursor = profileCursors[key] ?: return
        if (current.loading || current.loadingMore) return
        // Set before launching so a second call sees loadingMore and returns instead of fetching
        // the same page twice.
        timelines[key] = current.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                val dto = profileClient.content(id, kind, cursor)
                profileCursors[key] = dto.nextCursor
                // Re-read after the request, since savedChanged or a reload may have replaced the
                // entry meanwhile; a removed entry restarts from an empty Timeline.
                val existing = timelines[key] ?: Timeline()
                // distinctBy keeps the first occurrence, so already shown posts win over
                // overlapping ones from the new page.
                val merged = (existing.posts + dto.posts).distinctBy { it.id }
                timelines[key] = existing.copy(posts = merged, loadingMore = false, hasMore = dto.nextCursor != null)
            } catch (e: Exception) {
                val existing = timelines[key] ?: Timeline()
                timelines[key] = existing.copy(loadingMore = false)
                setNotice(handle(e))
            }
        }
    }

    // ── Saved posts of the signed-in user ─────────────────────────────

    // Insert/remove one post in the signed-in user's saved list so the tab
    // updates instantly when a card's Save is tapped (prepend on save, drop on
    // unsave), without refetching.
    internal fun savedChanged(p: Post) {
        val key = savedKey(p.kind)
        // Nothing to patch until the saved list has been loaded once; loadSaved fetches it fresh
        // then.
        val current = timelines[key] ?: return
        val posts = if (p.saved) {
            // Drops any older copy first, so re-saving moves the post to the front without
            // duplicating it.
            listOf(p) + current.posts.filter { it.id != p.id }
        } else {
            current.posts.filter { it.id != p.id }
        }
        timelines[key] = current.copy(posts = posts)
    }

    // Timeline key of the saved posts of one kind.
    fun savedKey(kind: String) = "saved:me:$kind"

    fun savedTimeline(kind: String): Timeline = timelines[savedKey(kind)] ?: Timeline()

    /**
     * Loads the first page of saved posts of the given kind; skipped while
     * loading, or when already loaded unless `force` is set.
     */
    fun loadSaved(
        kind: String,
        force: Boolean = false,
    ) {
        val key = savedKey(kind)
        val existing = timelines[key] ?: Timeline()
        if (existing.loading) return
        if (existing.loaded && !force) return

        timelines[key] = existing.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val dto = client.timeline(kind, "saved")
                timelines[key] = Timeline(
                    posts = dto.posts.filter { it.saved },
                    hasMore = dto.hasMore,
                    loaded = true,
                )
            } catch (e: Exception) {
                // Marking loaded even on failure means a later loadSaved without force will not
                // retry; only a forced call refetches.
                timelines[key] = (timelines[key] ?: Timeline()).copy(loading = false, error = handle(e), loaded = true)
            }
        }
    }

    // Pages further back, before the `seq` of the last loaded saved post.
    fun loadMoreSaved(
        kind: String,
    ) {
        val key = savedKey(kind)
        val current = timelines[key] ?: return
        // With no posts there is no seq to page before, so paging waits for a first page.
        val before = current.posts.lastOrNull()?.seq ?: return
        if (current.loading || current.loadingMore || !current.hasMore) return

        timelines[key] = current.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                val dto = client.timeline(kind, "saved", before)
                val existing = timelines[key] ?: Timeline()
                val merged = (existing.posts + dto.posts.filter { it.saved })
                    .distinctBy { it.id }
                timelines[key] = existing.copy(
                    posts = merged,
                    loadingMore = false,
                    hasMore = dto.hasMore,
                )
            } catch (e: Exception) {
                timelines[key] = (timelines[key] ?: Timeline()).copy(loadingMore = false)
                setNotice(handle(e))
            }
        }
    }
}
