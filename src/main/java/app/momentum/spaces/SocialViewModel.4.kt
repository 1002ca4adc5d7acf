package app.momentum.spaces

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ForYou
import app.momentum.account.Mentions
import app.momentum.account.Post
import app.momentum.design.tr
import java.util.LinkedHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SocialViewModel(application: Application) : AndroidViewModel(application) {

    suspend fun rankForYou(kind: String): List<Post> {
        if (myProfileId == null) {
            // A failed lookup leaves this null, so the next call tries again.
            myProfileId = runCatching { client.myProfileId() }.getOrNull()
        }
        val pool = ArrayList<Post>()
        // Pools up to two pages from each of the following and explore
        // timelines, then adds the user's own recent posts before ranking.
        for (feed in listOf("following", "explore")) {
            var cursor: Long? = null
            var pages = 0
            // At most two pages per feed: ++pages runs only once hasMore holds and a cursor
            // exists, so an empty page (null cursor) also ends the loop.
            do {
                val page = client.timeline(kind, feed, cursor)
                pool += page.posts
                cursor = page.posts.lastOrNull()?.seq
            } while (page.hasMore && cursor != null && ++pages < 2)
        }
        val merged = pool + ownRecent[kind].orEmpty()
        val ranked = ForYou.rank(merged, myProfileId, prefsNow(System.currentTimeMillis()), System.currentTimeMillis())
        // Keeps each post's ranking entry by id.
        ranked.forEach { forYouWhy[it.post.id] = it }
        return ranked.map { it.post }
    }

    /**
     * "Show less from @name": sinks an author in For you for 14 days and
     * drops their posts from the loaded For you timelines right away.
     */
    fun showLessFrom(post: Post) {
        if (account == null) return
        val map = fyMap("lessAuthors")
        // Stores an expiry time, not a duration: 14 × 86,400,000 ms = 1,209,600,000 ms ahead.
        // Picking the same author again pushes it out.
        map.put(post.authorId, System.currentTimeMillis() + 14 * 86_400_000L)
        fySave("lessAuthors", map)
        // Filter the loaded For you timelines now.
        timelines.keys.filter { it.contains(":foryou:") }.forEach { key ->
            val tl = timelines[key] ?: return@forEach
            timelines[key] = tl.copy(posts = tl.posts.filterNot { it.authorId == post.authorId })
        }
        setNotice("You'll see less from ${post.name} in For you for 2 weeks.")
    }

    /** "Show less about #tag": sinks a tag in For you for 30 days. */
    fun showLessAbout(tag: String) {
        if (account == null) return
        val map = fyMap("lessTags")
        // Stored lowercased so one entry covers every casing of the tag.
        map.put(tag.lowercase(), System.currentTimeMillis() + 30 * 86_400_000L)
        fySave("lessTags", map)
        timelines.keys.filter { it.contains(":foryou:") }.forEach { key ->
            val tl = timelines[key] ?: return@forEach
            timelines[key] = tl.copy(posts = tl.posts.filterNot { Mentions.hasTag(it.caption, tag) })
        }
        setNotice("You'll see less about #$tag in For you for 30 days.")
    }

    /**
     * "Not interested": tells the server, drops the post from the affected
     * loaded timelines and the explore grid, and offers an undo that puts it
     * back in place. Own posts are left alone.
     */
    fun notInterested(post: Post): Job = viewModelScope.launch {
        if (isMine(post)) return@launch
        try {
            // The server is told first; if that fails, no loaded list changes and no undo is
            // offered.
            client.notInterested(post.id, true)
        } catch (e: Exception) {
            setNotice(tr("Couldn't update: {0}", handle(e)))
            return@launch
        }
        // Remembers where each removed post sat so undo can restore it.
        val removed = LinkedHashMap<String, Pair<Int, Post>>()
        // Iterates a snapshot because the loop writes back into timelines.
        for ((key, value) in timelines.toMap()) {
            if (NotInterestedLists.affects(key, post.kind)) {
                val index = value.posts.indexOfFirst { it.id == post.id }
                if (index >= 0) {
                    removed[key] = index to value.posts[index]
                    timelines[key] = value.copy(posts = value.posts.filterNot { it.id == post.id })
                }
            }
        }
        val grid = exploreGrid
        if (grid != null && grid.any { it.id == post.id }) {
            // Kept under its own key beside the timeline keys, with the grid index, so undo can
            // put it back in the grid too.
            removed["@grid"] = grid.indexOfFirst { it.id == post.id } to post
            exploreGrid = grid.filterNot { it.id == post.id }
        }
        showNotice(
            tr(if (post.kind == "flow") "Got it. You'll see fewer reels like this." else "Got it. You'll see fewer posts like this."),
            tr("Undo")
        ) { undoNotInterested(post, removed) }
    }
}
