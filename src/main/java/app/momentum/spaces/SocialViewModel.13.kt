package app.momentum.spaces

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.ActivityItem
import app.momentum.account.DemoViewsClient
import app.momentum.account.Post
import app.momentum.account.StoryViewer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException

// Members of this class declared elsewhere that this code uses:
//   fun getClient(): SocialClient
//   suspend fun handle(e: Throwable): String
//   fun replacePost(p: Post)
//   fun getViews(): SnapshotStateMap<String, Int>
//   private fun today(): String
//   fun getActivityFloor(): Long?
//   fun setActivityFloor(l: Long?)
class SocialViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences

    /** The signed-in account — used for per-user seen-state. */
    private var account: Account? = null

    /**
     * Demo view tracking. Queued ids are sent in batches by one loop — one
     * record request and one count request per flush, then a short pause.
     * [getViews] fills in as counts come back.
     */
    private var viewsClient: DemoViewsClient? = null
    private var viewsJob: Job? = null
    private val viewsWanted = mutableSetOf<String>()   // ids whose counts get fetched this flush
    private val viewsQueued = mutableSetOf<String>()   // ids whose view gets recorded this flush
    private val viewsSent = mutableSetOf<String>()     // id:day already sent

    private fun flushViews() {
        // Only one flush loop runs at a time. Ids queued while it runs are picked up on its next
        // pass.
        if (viewsJob?.isActive == true) return
        viewsJob = viewModelScope.launch {
            while (true) {
                if (viewsQueued.isEmpty() && viewsWanted.isEmpty()) break
                // The pause lets ids queued in the meantime join this batch.
                delay(700)
                val client = viewsClient ?: break
                val toRecord = viewsQueued.toList()
                // Both sets are cleared before the requests, so ids added during a request go to
                // the next pass.
                viewsQueued.clear()
                // Ids being recorded are left out of the count fetch, since the record reply
                // already carries their counts. For example, queued {a, b} and wanted {b, c} fetch
                // only [c].
                val toFetch = (viewsWanted - toRecord.toSet()).toList()
                viewsWanted.clear()
                if (toRecord.isNotEmpty()) {
                    // On failure the id:day marks are dropped so those views can be queued and
                    // sent again.
                    runCatching { getViews().putAll(client.seen(toRecord)) }
                        .onFailure { toRecord.forEach { viewsSent.remove("$it:${today()}") } }
                }
                if (toFetch.isNotEmpty()) {
                    runCatching { getViews().putAll(client.counts(toFetch)) }
                    // Counts lagging just means the next open shows them.
                }
            }
        }
    }

    /** Who viewed a story; null when there is no views client. */
    @Throws(JSONException::class)
    suspend fun storyViewers(id: String): List<StoryViewer>? =
        viewsClient?.viewers(id)

    // MARK: - Activity

    private val _activity = mutableStateOf<List<ActivityItem>?>(null)
    val activity: List<ActivityItem>? get() = _activity.value
    private val _activityError = mutableStateOf<String?>(null)
    val activityError: String? get() = _activityError.value
    private val _activityLoading = mutableStateOf(false)
    val activityLoading: Boolean get() = _activityLoading.value

    /** Resolved posts behind activity items, for preview rendering. */
    val activityPosts = mutableStateMapOf<String, Post>()

    /**
     * Zero means no seen mark has been set yet.
     */
    private val _activitySeen = mutableStateOf(0L)
    val activitySeen: Long get() = _activitySeen.value

    /** Activity newer than this device's last look. */
    val activityNew: Int
        get() = activity?.count { it.at > activitySeen } ?: 0

    /** Reloads the activity feed and resolves the posts that are not cached
     *  yet or whose items are newer than the previous feed. The seen mark is
     *  set once, from the newest item of the first successful fetch. */
    fun refreshActivity(quiet: Boolean = false) = viewModelScope.launch {
        // Overlapping refreshes are dropped, not queued.
        if (activityLoading) return@launch
        _activityLoading.value = true
        if (!quiet) _activityError.value = null
        try {
            val items = getClient().activity()
            // With no earlier feed, the floor is Long.MAX_VALUE, so only uncached posts resolve.
            // With an earlier newest of 500, an item at 600 re-resolves its cached post.
            val floor = activity?.maxOfOrNull { it.at } ?: Long.MAX_VALUE
            val toResolve = items
                .filter { it.postId !in activityPosts || it.at > floor }
                .map { it.postId }.distinct()
            // A post that fails to resolve is skipped and keeps any cached copy.
            toResolve.forEach { id ->
                runCatching { getClient().refreshPost(id) }
                    .onSuccess { activityPosts[id] = it; replacePost(it) }
            }
            // The feed is published after its posts resolve, so previews can find them.
            _activity.value = items
            _activityError.value = null
            if (activitySeen == 0L) {
                val floor = items.maxOfOrNull { it.at }
                if (floor != null) {
                    _activitySeen.value = floor
                    // Set the shared floor only if it was never set.
                    if (getActivityFloor() == 0L) setActivityFloor(floor)
                    account?.let { prefs.edit().putLong("seen:${it.userId}", floor).apply() }
                }
            }
        } catch (e: Exception) {
            // A quiet fetch keeps the current state; the error is shown only
            // for visible fetches or when nothing has loaded yet.
            if (!quiet || activity == null) _activityError.value = handle(e)
        }
        _activityLoading.value = false
    }

}
