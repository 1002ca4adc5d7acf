package app.momentum.spaces

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Post
import app.momentum.account.ProfileClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file shows one part of the SocialViewModel class. This part covers accepting terms,
// deleting and reporting posts, blocking authors, and loading profile timelines.
// Members used here but declared elsewhere in the class:
//   val client: SocialClient
//   val timelines: SnapshotStateMap<String, Timeline>
//   var askTerms: String? (private set)
//   var notice: String?
//   val myProfileId: String?
//   var draft: Draft?
//   suspend fun handle(e: Throwable): String
//   fun removePosts(predicate: (Post) -> Boolean)
//   fun refreshOwnProfile()

/** Posts, reports, profiles, and terms. */
class SocialViewModel(application: Application) : AndroidViewModel(application) {

    private var termsAccepted: Boolean? = null

    lateinit var profileClient: ProfileClient
        private set

    // Next-page cursor per profile timeline key.
    private val profileCursors = mutableMapOf<String, String?>()

    fun acceptTerms() {
        // Captured before launching because askTerms is cleared inside the coroutine.
        val pending = askTerms ?: return
        viewModelScope.launch {
            try {
                client.acceptTerms()
                termsAccepted = true
                askTerms = null
                // A pending "compose:" request reopens the composer with its text.
                if (pending.startsWith("compose:")) {
                    draft = Draft(pending.removePrefix("compose:"))
                }
            } catch (e: Exception) {
                notice = handle(e)
                // Cleared on failure too, so the prompt closes while termsAccepted stays
                // unchanged.
                askTerms = null
            }
        }
    }

    fun isMine(post: Post): Boolean =
        post.authorId == myProfileId || post.org?.canManage == true

    fun delete(post: Post): Job = viewModelScope.launch {
        try {
            client.delete(post.id)
            removePosts { it.id == post.id }
            refreshOwnProfile()
            notice = "Post deleted."
        } catch (e: Exception) {
            notice = "Couldn't delete: " + handle(e)
        }
    }

    fun report(post: Post, reason: String): Job = viewModelScope.launch {
        try {
            client.report(post.id, reason)
            notice = "Thanks. The report was sent for owner review."
        } catch (e: Exception) {
            notice = "Couldn't report: " + handle(e)
        }
    }

    fun block(post: Post): Job = viewModelScope.launch {
        try {
            client.block(post.authorId)
            // Hides every loaded post by that author, not only this one.
            removePosts { it.authorId == post.authorId }
        } catch (e: Exception) {
            notice = "Couldn't block: " + handle(e)
        }
    }

    /**
     * For example, id "42" and kind "posts" give "profile:42:posts".
     */
    fun profileKey(id: String, kind: String): String = "profile:$id:$kind"

    fun profileTimeline(id: String, kind: String): Timeline =
        timelines[profileKey(id, kind)] ?: Timeline()

    fun loadProfile(id: String, kind: String, force: Boolean = false) {
        val key = profileKey(id, kind)
        val current = timelines[key] ?: Timeline()
        // Returns while a load is in flight even with force, so one key never has two requests
        // racing; force only repeats a finished load.
        if (current.loading || (current.loaded && !force)) return
        // Marked loading before the launch so repeated calls return early, and any earlier error
        // text is cleared.
        timelines[key] = current.copy(loading = true, unavailable = null)
        viewModelScope.launch {
            try {
                val page = profileClient.content(id, kind)
                profileCursors[key] = page.nextCursor
                // Replaces the whole entry, so earlier posts are dropped rather than appended.
                timelines[key] = Timeline(page.posts, false, false, page.unavailable, page.nextCursor != null, true)
            } catch (e: Exception) {
                // Re-read because the entry may have changed during the request. loaded is set on
                // failure so it is not retried without force.
                val now = timelines[key] ?: Timeline()
                timelines[key] = now.copy(loading = false, unavailable = handle(e), loaded = true)
            }
        }
    }

}
