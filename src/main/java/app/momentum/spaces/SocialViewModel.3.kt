package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.CoreError
import app.momentum.account.ForYou
import app.momentum.account.Post
import app.momentum.account.SocialClient
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.pow

/**
 * The social brain: it owns the [SocialClient] engine (built on the shared
 * [AccountRepository]'s token), the timelines, their scopes and the local
 * For You preferences.
 */
class SocialViewModel(application: Application) : AndroidViewModel(application) {

    var repository: AccountRepository? = null

    /** The social engine. */
    var client: SocialClient
        private set

    /** Optional account context, wired from [app.momentum.account.AccountRepository] on startup. */
    var account: Account? = null

    val timelines = mutableStateMapOf<String, Timeline>()

    /** The chosen scope per timeline kind. */
    private val scopes = mutableStateMapOf<String, String>()

    var lastPosted: String? by mutableStateOf(null)
        internal set

    val forYouWhy = mutableStateMapOf<String, ForYou.Ranked>()

    private val fyPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("momentum.foryou", Context.MODE_PRIVATE)
    }

    val token: String?
        get() = repository?.token

    /** Turns a failure into a user-facing message; an unauthorized reply ends the session. */
    suspend fun handle(e: Throwable): String {
        if (e is CoreError && e.unauthorized) {
            repository?.sessionEnded()
            return "You're signed out."
        }
        return (e as? CoreError)?.message ?: e.message ?: "Momentum sent an unexpected reply."
    }

    fun scope(kind: String): String = scopes[kind] ?: "foryou"

    private fun key(kind: String, scope: String, q: String = "") = "$kind:$scope:$q"

    private fun currentKey(kind: String) =
        key(kind, scope(kind), if (kind == "pulse") pulseQuery.trim() else "")

    fun timeline(kind: String): Timeline {
        // An unknown key yields an empty timeline without adding it to the map.
        val t = timelines[currentKey(kind)] ?: Timeline()
        val postsMuted = MutedAccounts.postsMuted
        // Saved posts stay visible even when their author is muted.
        if (postsMuted.isNotEmpty() && scope(kind) != "saved") {
            return t.copy(posts = MuteFilter.keep(t.posts, Post::authorId, postsMuted, myProfileId))
        }
        return t
    }

    fun chooseScope(kind: String, scope: String) {
        scopes[kind] = scope
        load(kind)
    }

    fun search(query: String) {
        pulseQuery = query.trim()
        load("pulse", true)
    }

    fun load(kind: String, force: Boolean = false) {
        val k = currentKey(kind)
        val q = if (kind == "pulse") pulseQuery.trim() else ""
        // A search query never runs against a ranked or pinned scope.
        val scope = scope(kind).let {
            if ((it == "foryou" || Pins.of(it) != null) && q.isNotEmpty()) "explore" else it
        }
        val t = timelines[k] ?: Timeline()
        if (kind == "feed" || kind == "pulse") {
            // A forced refresh refetches suggestions only when the list is known and empty.
            loadSuggestions(force && suggestions?.isEmpty() == true)
        }
        // A load already in flight is never restarted, even when forced.
        if (!t.loading && (!t.loaded || force)) {
            timelines[k] = t.copy(loading = true, error = null)
            viewModelScope.launch {
                try {
                    val page = client.timeline(kind, scope, null, q)
                    // The entry is read again after the suspension because its flags may have
                    // changed meanwhile. The key was captured before launch, so the reply lands
                    // under the scope and query that requested it.
                    val cur = timelines[k] ?: Timeline()
                    timelines[k] = cur.copy(posts = page.posts, loading = false, hasMore = page.hasMore, loaded = true)
                } catch (e: Exception) {
                    timelines[k] = (timelines[k] ?: Timeline()).copy(loading = false)
                    notice = handle(e)
                }
            }
        }
    }

    fun loadMore(kind: String) {
        val q = if (kind == "pulse") pulseQuery.trim() else ""
        val k = currentKey(kind)
        val scope = scope(kind).let {
            if ((it == "foryou" || Pins.of(it) != null) && q.isNotEmpty()) "explore" else it
        }
        // Ranked and pinned scopes have no further pages.
        if (scope == "foryou" || Pins.of(scope) != null) return
        val t = timelines[k] ?: return
        // With no posts there is no cursor, so an empty timeline never pages.
        val before = t.posts.lastOrNull()?.seq ?: return
        if (t.loading || t.loadingMore || !t.hasMore) return
        timelines[k] = t.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                val page = client.timeline(kind, scope, before, q)
                val cur = timelines[k] ?: Timeline()
                timelines[k] = cur.copy(
                    posts = (cur.posts + page.posts).distinctBy { it.id },
                    loadingMore = false,
                    hasMore = page.hasMore,
                )
            } catch (e: Exception) {
                timelines[k] = (timelines[k] ?: Timeline()).copy(loadingMore = false)
                notice = handle(e)
            }
        }
    }

    /** For You preferences are stored per account. */
    private fun fyKey(k: String) = "${account?.userId}:$k"

    /**
     * A missing or unparsable stored value reads as an empty map.
     */
    private fun fyMap(k: String): JSONObject =
        runCatching { JSONObject(fyPrefs.getString(fyKey(k), "{}")!!) }.getOrDefault(JSONObject())

    private fun fySave(k: String, o: JSONObject) {
        fyPrefs.edit().putString(fyKey(k), o.toString()).apply()
    }

    private fun prefsNow(now: Long): ForYou.Prefs {
        val affinity = fyMap("affinity")
        val lessAuthors = fyMap("lessAuthors")
        val lessTags = fyMap("lessTags")
        // Affinity halves every two weeks since it was last touched.
        val decayed = affinity.keys().asSequence().associateWith { id ->
            val entry = affinity.getJSONArray(id)
            // Elapsed milliseconds over 1.2096E9 gives the number of two-week periods. A score of
            // 4.0 last touched 28 days ago counts as 4.0 × 0.25 = 1.0.
            ForYou.affinity(0.5.pow((now - entry.getLong(1)) / 1.2096E9) * entry.getDouble(0))
        }
        // "Show less" entries hold their expiry time.
        val authors = lessAuthors.keys().asSequence().filter { lessAuthors.getLong(it) > now }.toSet()
        val tags = lessTags.keys().asSequence().filter { lessTags.getLong(it) > now }.toSet()
        return ForYou.Prefs(decayed, authors, tags, InterestPrefs.get(getApplication(), account?.userId))
    }

    internal fun interacted(authorId: String, weight: Double) {
        // Blank ids and the user's own posts never build affinity. Without an account nothing is
        // recorded.
        if (authorId.isBlank() || authorId == myProfileId || account == null) return
        val now = System.currentTimeMillis()
        val affinity = fyMap("affinity")
        val prior = affinity.optJSONArray(authorId)
        val decayed = if (prior != null) {
            prior.getDouble(0) * 0.5.pow((now - prior.getLong(1)) / 1.2096E9)
        } else {
            0.0
        }
        // The old score is decayed to now before the weight is added, so the stored time always
        // matches the stored score. Each entry is [score, millis]. A prior 2.0 from 14 days ago
        // plus weight 1.0 is stored as [2.0, now].
        affinity.put(authorId, JSONArray().put(decayed + weight).put(now))
        fySave("affinity", affinity)
    }
}
