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
import app.momentum.account.DemoViewsClient
import app.momentum.account.Post
import app.momentum.account.SocialClient
import kotlinx.coroutines.launch

class SocialViewModel(application: Application) : AndroidViewModel(application) {

    private var account: Account? = null

    private var client: SocialClient? = null

    /** Called whenever the signed-in account's own posts should refresh. */
    var onOwnPostsChanged: (() -> Unit)? = null

    private var viewsClient: DemoViewsClient? = null

    /** Cached timelines by key. */
    private val timelines = mutableStateMapOf<String, Timeline>()

    /** Posts looked up by id for the feed card; null for a failed lookup. */
    private val cardPosts = mutableMapOf<String, Post?>()

    /** A post by id for the feed card, fetched if it isn't cached yet. A miss
     *  is fetched again next time. */
    suspend fun postById(id: String): Post? {
        cardPosts[id]?.let { return it }
        val post = runCatching { getClient().refreshPost(id) }.getOrNull()
        cardPosts[id] = post
        return post
    }

    /** Drop every loaded post by an author. */
    fun hideAuthor(profileId: String) = removePosts { it.authorId == profileId }

    /** An account's follow state changed: update it in the people list and in
     *  every loaded post by that account, and drop the cached following
     *  timelines so they are fetched again. */
    fun followChanged(profileId: String, following: Boolean, requested: Boolean) {
        // filter copies the keys first, so removing during forEach is allowed.
        timelines.keys.filter { ":following:" in it }.forEach { timelines.remove(it) }
        val updated = people.map {
            if (it.id == profileId) it.copy(following = following, requested = requested) else it
        }
        people = updated
        // Iterate over a copy, because the loop writes back into timelines and a live map must not
        // change while it is walked.
        timelines.toMap().forEach { (key, tl) ->
            val stale = tl.posts.any { it.authorId == profileId && it.following != following }
            // Timelines with nothing to change are not rewritten, so their observers see no new
            // state.
            if (stale)
                timelines[key] = tl.copy(
                    posts = tl.posts.map {
                        if (it.authorId == profileId) it.copy(following = following) else it
                    })
        }
    }

    /** Reload every loaded profile page of the signed-in account and notify
     *  [onOwnPostsChanged]. */
    fun refreshOwnProfile() {
        val me = myProfileId ?: return
        // Keys look like "profile:<id>:<tab>", so "profile:42:posts" reloads tab "posts".
        timelines.keys.filter { it.startsWith("profile:$me:") }
            .forEach { loadProfile(me, it.substringAfterLast(':'), true) }
        onOwnPostsChanged?.invoke()
    }

    /** Live stories: followed accounts' plus your own. */
    var stories by mutableStateOf<List<Post>>(emptyList())
        private set

    // Seen story ids, persisted per account in storyPrefs.
    private val seenStories = mutableStateMapOf<String, Boolean>()

    private val storyPrefs: SharedPreferences =
        application.getSharedPreferences("momentum_story_seen", Context.MODE_PRIVATE)

    fun storySeen(id: String) = seenStories[id] == true

    fun markStorySeen(p: Post) {
        if (seenStories[p.id] == true) return
        seenStories[p.id] = true
        // Without an account the seen mark stays in memory only.
        val account = account ?: return
        storyPrefs.edit().putStringSet("seen:${account.userId}", seenStories.keys.toSet()).apply()
    }

    fun loadStories() = viewModelScope.launch {
        try {
            // Everything still running from everyone followed.
            val fresh = getClient().timeline("story", "following").posts
            // Your own stories first, each story once.
            val mine = runCatching { getClient().myStories() }.getOrElse { emptyList() }
            // distinctBy keeps the first occurrence, so a duplicate id keeps the entry from
            // myStories.
            stories = (mine + fresh).distinctBy { it.id }
        } catch (e: Exception) {
            handle(e)
        }
    }

    /** Story authors with their live, unmuted stories, your own marked as such. */
    val storyPeople: List<StoryPerson>
        get() {
            val now = System.currentTimeMillis()
            val live = stories
                .let { MuteFilter.keep(it, Post::authorId, MutedAccounts.storiesMuted, myProfileId) }
                .filter { it.expires == 0L || it.expires > now }
            // groupBy never makes an empty group, so first() and last() cannot throw. Posts are
            // sorted oldest first, so last() is the newest.
            return live.groupBy { it.authorId }
                .map { (id, posts) ->
                    StoryPerson(
                        id,
                        posts.first().name,
                        posts.sortedBy { it.createdAt },
                        id == myProfileId,
                    )
                }
                .sortedWith(
                    compareByDescending<StoryPerson> { it.isMe }
                        .thenByDescending { person -> person.posts.any { !storySeen(it.id) } }
                        .thenByDescending { it.posts.last().createdAt }
                )
        }

    // --- views: a reel or flow counted once per day, not per scroll -----------

    val viewsOn: Boolean get() = viewsClient != null

    val views = mutableStateMapOf<String, Int>()

    /** Ids asked about, so the same one is not requested again. */
    private val viewsWanted = hashSetOf<String>()

    /** Ids waiting for the next flush. */
    private val viewsQueued = hashSetOf<String>()
    private val viewsSent = hashSetOf<String>() // "id:day" keys already queued

    /** When each id was asked about, so an id enters the queue at most once a
     *  minute no matter how often it is revisited. */
    private val viewsAt = mutableMapOf<String, Long>()

    /** Today's date in UTC. */
    private fun today(): String = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()

    fun wantViews(id: String) {
        val now = System.currentTimeMillis()
        // An id missing from viewsAt counts as time 0 and passes. Asked at 0 and again at 30_000
        // ms it returns; at 61_000 ms it goes on.
        if (viewsClient == null || (viewsAt[id] ?: 0L) > now - 60_000) return
        viewsAt[id] = now
        // add() is false once an id is in viewsWanted, so each id triggers a flush only the first
        // time. Later calls only refresh viewsAt.
        if (viewsWanted.add(id)) flushViews()
    }

    /** Called for each post shown on screen: records flow watch history and
     *  queues a view of someone else's post once per day. */
    fun seen(post: Post) {
        if (post.kind == "flow" && post.authorId != myProfileId)
            WatchHistory.record("flow", post.id, post.caption, post.name)
        if (viewsClient == null) return
        if (post.authorId == myProfileId) return
        // The key pairs the id with the UTC date, so a post is queued again after UTC midnight,
        // not local midnight.
        if (viewsSent.add("${post.id}:${today()}")) {
            viewsQueued += post.id
            flushViews()
        }
    }

}
