package app.momentum.spaces

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreError
import app.momentum.account.Post
import app.momentum.account.ProfileClient
import kotlinx.coroutines.launch

// This file shows part of the ProfileViewModel class: the tag loading that reads the
// user's tags, decides which requests to keep or approve, and builds the list of tag items.
// Members used here and declared in other parts:
//   val states: SnapshotStateMap<String, ProfileState>
//   suspend fun handle(e: Throwable): String
//   fun store(p: Profile)
//   fun setTags(list: List<TagItem>)
//   val tags: List<TagItem>?
//   val tagsFrom: String
//   val tagsManual: Boolean
//   private fun readTagPrefs()
//   fun answerTag(item: TagItem, approve: Boolean): Job
//   class TagItem
class ProfileViewModel(app: Application) : AndroidViewModel(app) {
    internal lateinit var client: ProfileClient

    companion object

    fun loadTags() = viewModelScope.launch {
        // tagsFrom and tagsManual must be read before requests are handled.
        readTagPrefs()
        try {
            val requests = client.myTags()
            // Requests from disallowed taggers are removed; allowed ones are approved
            // automatically unless tags are reviewed manually.
            val followCache = mutableMapOf<String, Boolean>()
            suspend fun allowed(by: String) = when (tagsFrom) {
                "none" -> false
                "following" -> followCache.getOrPut(by) {
                    // A failed lookup counts as not following, so that tagger's request is
                    // removed; followCache makes one lookup per tagger per load.
                    runCatching { client.get(by).following }.getOrDefault(false)
                }
                else -> true
            }
            val handled = requests.mapNotNull { t ->
                if (t.approved) return@mapNotNull t
                if (allowed(t.byId)) {
                    if (!tagsManual) {
                        val answered = runCatching { client.answerTag(t.id, true) }
                        // A failed approval leaves the request unapproved, so the next load tries
                        // again.
                        return@mapNotNull if (answered.isSuccess) t.copy(approved = true) else t
                    }
                } else {
                    // The request is dropped from the list even if removal fails.
                    runCatching { client.removeTag(t.id) }
                    return@mapNotNull null
                }
                t
            }
            val cached = (tags ?: emptyList()).associateBy { it.tag.id }
            // Only the last 40 handled requests are shown, in reverse order; an already-built item
            // keeps its post and name, and only its tag is replaced.
            tags = handled.takeLast(40).reversed().map { t ->
                cached[t.id]?.copy(tag = t) ?: run {
                    val post: Post? = runCatching { client.tagPost(t.id) }.getOrNull()
                    // The name only comes from the post when the tagger wrote it.
                    val taggerName = post?.takeIf { it.authorId == t.byId }?.name
                        ?: states[t.byId]?.profile?.displayName
                        ?: runCatching {
                            client.get(t.byId).also { store(it) }.displayName
                        }.getOrDefault("Momentum member")
                    TagItem(t, post, taggerName)
                }
            }
        } catch (e: Exception) {
            // Earlier tags stay on failure; tags only becomes empty when it was still null.
            if (tags == null) tags = emptyList()
            if (e is CoreError && e.unauthorized) handle(e)
        }
    }
}
