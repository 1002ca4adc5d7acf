package app.momentum.spaces

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ForYou
import app.momentum.account.Person
import app.momentum.account.PhotoEdits
import app.momentum.account.PhotoLook
import app.momentum.account.Post
import app.momentum.account.SocialClient
import kotlinx.coroutines.launch

class SocialViewModel(application: Application) : AndroidViewModel(application) {

    lateinit var client: SocialClient
        private set

    // ── Feeds by key, e.g. "explore:all:feed" ──
    val timelines: SnapshotStateMap<String, Timeline> = mutableStateMapOf()

    // ── @mention autocomplete: search people, my own profile excluded, ──
    // at most 12. A failed search gives nothing.
    suspend fun findToTag(query: String): List<Person> =
        (runCatching { client.people(query) }.getOrDefault(emptyList()))
            .filter { it.id != myProfileId }
            .take(12)

    var exploreGrid: List<Post>? by mutableStateOf(null); private set
    var exploreError by mutableStateOf<String?>(null); private set

    // Explore = "For You": a ranked, mixed grid of media posts from the
    // "feed" and "flow" explore timelines (up to two pages each), my own
    // posts excluded. Ranking: ForYou.rank.
    fun loadExplore(force: Boolean = false) {
        if (exploreGrid != null && !force) return
        exploreError = null
        viewModelScope.launch {
            try {
                // My id, to leave my own posts out.
                if (myProfileId == null)
                    // If this fails, the id stays null: own posts are not filtered out, and the
                    // next load tries again.
                    myProfileId = runCatching { client.myProfileId() }.getOrNull()
                val pool = mutableListOf<app.momentum.account.Post>()
                for (tab in listOf("feed", "flow")) {
                    var cursor: Long? = null; var pages = 0
                    do {
                        val batch = client.timeline(tab, "explore", cursor)
                        pool += batch.posts
                        // The next page starts after the last post's seq. An empty batch ends the
                        // loop.
                        cursor = batch.posts.lastOrNull()?.seq
                        pages++
                    } while (batch.hasMore && cursor != null && pages < 2)
                }
                val now = System.currentTimeMillis()
                val ranked = ForYou.rank(
                    pool.filter { it.media.isNotEmpty() && it.authorId != myProfileId },
                    myProfileId, prefsNow(now), now,
                )
                exploreGrid = ranked.map { it.post }
                // Both tabs are cut from the ranked grid, so they keep its order. They are marked
                // ended because they are never paged further.
                timelines["explore:all:feed"] = Timeline(
                    exploreGrid!!.filter { it.kind == "feed" }, reachedEnd = true)
                timelines["explore:all:flow"] = Timeline(
                    exploreGrid!!.filter { it.kind == "flow" }, reachedEnd = true)
            } catch (e: Exception) {
                exploreError = handle(e)
            }
            // Failures also leave a non-null grid, so a later call without force does nothing.
            // Only force retries.
            if (exploreGrid == null) exploreGrid = emptyList()
        }
    }

    // Apply `update` to the open draft, if any, and reset its progress.
    fun editDraft(update: (Draft) -> Draft?) {
        // If update returns null, the draft closes. Every edit clears progress, even one that
        // changes nothing.
        draft = draft?.let { cur -> update(cur)?.copy(progress = null) }
    }

    // Close the sheet, unless the draft has progress to keep.
    fun closeDraft() {
        if (draft?.progress == null) draft = null
    }

    // Quick filter: store the look for this photo and drop its upload.
    fun setLook(uri: Uri, look: PhotoLook) = editDraft {
        it.copy(looks = it.looks + (uri to look), uploaded = it.uploaded - uri)
    }

    // Full edits for a photo: they replace its quick look, and its upload
    // is dropped.
    fun setEdits(uri: Uri, edits: PhotoEdits) = editDraft {
        it.copy(
            looks = it.looks - uri,
            edits = it.edits + (uri to edits),
            uploaded = it.uploaded - uri,
        )
    }

    /**
     * Feed drafts append and keep at most 10 distinct items. Other kinds keep only the first new
     * uri.
     */
    fun addMedia(uris: List<Uri>) = editDraft { d ->
        d.copy(media = if (d.kind == "feed") (d.media + uris).distinct().take(10)
            else uris.take(1))
    }

    fun removeMedia(uri: Uri) = editDraft { d ->
        d.copy(media = d.media - uri, edits = d.edits - uri,
            looks = d.looks - uri, uploaded = d.uploaded - uri)
    }

    /**
     * Swaps with the item `by` places away. An unknown uri or an out-of-range target leaves the
     * list as it is, though progress is still cleared.
     */
    fun moveMedia(uri: Uri, by: Int) = editDraft { d ->
        val i = d.media.indexOf(uri); val j = i + by
        if (i >= 0 && j >= 0 && j < d.media.size) d.copy(
            media = d.media.toMutableList().apply { java.util.Collections.swap(this, i, j) }
        ) else d
    }

}
