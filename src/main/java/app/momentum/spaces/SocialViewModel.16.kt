package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.Mentions
import app.momentum.account.Person
import app.momentum.account.Post
import app.momentum.account.SocialClient
import app.momentum.account.TrendingClient
import app.momentum.account.TrendingTag
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SocialViewModel(application: Application) : AndroidViewModel(application) {
    private var repository: AccountRepository? = null
    var client = SocialClient { repository?.token }
        private set
    var core = CoreClient { repository?.token }
        private set
    val timelines = mutableStateMapOf<String, Timeline>()
    private var trendingAt = 0L
    private var mentionJob: Job? = null

    /** Trending hashtags; `null` until first fetched. */
    var trending by mutableStateOf<List<TrendingTag>?>(null)
        private set

    /** Error message from the last failed trending fetch; cleared on the next successful one. */
    var trendingError by mutableStateOf<String?>(null)
        private set

    /** Loads the trending set, cached for 5 minutes unless [force]. */
    fun loadTrending(force: Boolean = false) {
        // The cache window is 5 × 60,000 = 300,000 ms. trendingAt only moves on success, so a
        // failed fetch never extends a stale set's lifetime.
        if (!force && trending != null && System.currentTimeMillis() - trendingAt < 5 * 60_000L) return
        viewModelScope.launch {
            try {
                trending = TrendingClient(core) { repository?.token }.trending(10)
                trendingError = null
                trendingAt = System.currentTimeMillis()
            } catch (e: Exception) {
                trendingError = handle(e)
            }
        }
    }

    /**
     * The tag is lowercased so "#Kotlin" and "#kotlin" share one timeline entry; kind is kept as
     * given.
     */
    fun hashtagKey(tag: String, kind: String) = "tag:${tag.lowercase()}:$kind"

    /**
     * Hashtag feed for [kind]: fetches up to three pages of `#tag` results and keeps the posts
     * whose caption carries the tag, without duplicates.
     */
    fun loadHashtag(tag: String, kind: String, force: Boolean = false) {
        val key = hashtagKey(tag, kind)
        val t0 = timelines[key] ?: Timeline()
        // Allows one load in flight per key. Once loaded, even after an error, only force reloads.
        if (t0.loading || (t0.loaded && !force)) return
        timelines[key] = t0.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val gathered = mutableListOf<Post>()
                var cursor: Long? = null
                var more = true
                repeat(3) {
                    // repeat cannot break, so this skips the remaining pages once the server
                    // reports no more.
                    if (!more) return@repeat
                    val page = client.timeline(kind, "explore", before = cursor, query = "#$tag")
                    // Keep only posts whose caption actually carries the tag.
                    gathered += page.posts.filter { Mentions.hasTag(it.caption, tag) }
                    more = page.hasMore
                    // The cursor comes from the unfiltered page, so paging still advances when
                    // every post on a page lacks the tag.
                    cursor = page.posts.lastOrNull()?.seq
                }
                timelines[key] = Timeline(posts = gathered.distinctBy { it.id }, loaded = true)
            } catch (e: Exception) {
                // Posts already shown are kept on failure.
                timelines[key] = (timelines[key] ?: Timeline()).copy(loading = false, error = handle(e), loaded = true)
            }
        }
    }

    var mentionSuggestions by mutableStateOf<List<Person>?>(null)
        private set

    /** Debounced typeahead from the server's people search; results without a username or
     *  belonging to the current profile are dropped, and at most six are kept. */
    fun suggestMentions(query: String?) {
        // A new keystroke cancels the pending search, usually during its delay, so only the latest
        // query is sent.
        mentionJob?.cancel()
        if (query == null) { mentionSuggestions = emptyList(); return }
        mentionJob = viewModelScope.launch {
            delay(250) // debounce keystrokes
            // A failed search shows no suggestions rather than an error.
            val people = runCatching { client.people(query) }.getOrDefault(emptyList())
            mentionSuggestions = people.filter { it.username != null && it.id != myProfileId }.take(6)
        }
    }
}
