package app.momentum.spaces

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.ForYou
import app.momentum.account.Post
import app.momentum.account.SocialClient
import app.momentum.design.tr
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class SocialViewModel(application: Application) : AndroidViewModel(application) {
    private var account: Account? = null
    private lateinit var client: SocialClient
    private var termsAccepted: Boolean? = null
    private val timelines = mutableStateMapOf<String, Timeline>()
    private val forYouWhy = mutableStateMapOf<String, ForYou.Ranked>()
    private val activityPosts = mutableStateMapOf<String, Post>()

    val mediaHasAudio: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    var openSound by mutableStateOf<String?>(null)


    var soundBusy by mutableStateOf(false)
        private set
    var savedSounds by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set

    private fun soundPrefs(): SharedPreferences =
        getApplication<Application>().getSharedPreferences("momentum.sounds", 0)

    // Saved sounds are stored per account as a JSON array of {id, name}.
    private fun loadSavedSounds(): List<Pair<String, String>> = try {
        val j = JSONArray(
            soundPrefs().getString("${account?.userId}:saved", "[]")
        )
        (0 until j.length()).map { val o = j.getJSONObject(it); o.getString("id") to o.getString("name") }
    } catch (_: Throwable) { emptyList() }

    fun toggleSavedSound(original: Post) {
        savedSounds =
            if (savedSounds.any { it.first == original.id }) savedSounds.filterNot { it.first == original.id }
            else listOf(original.id to original.name) + savedSounds
        soundPrefs().edit().putString(
            "${account?.userId}:saved",
            JSONArray(
                savedSounds.map {
                    JSONObject().put("id", it.first).put("name", it.second)
                }
            ).toString()
        ).apply()
        // Checked after the toggle: if the id is present now, it was just saved.
        setNotice(
            if (savedSounds.any { it.first == original.id }) "Sound saved on this phone."
            else "Removed from saved sounds."
        )
    }
    private fun undoNotInterested(
        post: Post,
        removed: Map<String, Pair<Int, Post>>
    ): Job = viewModelScope.launch {
        try {
            client.notInterested(post.id, false)
        } catch (e: Exception) {
            setNotice(tr("Couldn't update: {0}", handle(e)))
            // If the server call fails, nothing is put back and the posts stay hidden.
            return@launch
        }
        // Put each removed post back at the index it was taken from.
        for ((feedKey, item) in removed) {
            val (index, old) = item
            // "@grid" stands for the explore grid, not a key in timelines.
            if ("@grid" == feedKey) {
                exploreGrid = exploreGrid?.let { NotInterestedLists.reinsert(it, index, old.copy(hidden = false)) }
                continue
            }
            // A feed dropped since the removal is skipped.
            val tl = timelines[feedKey] ?: continue
            timelines[feedKey] = tl.copy(posts = NotInterestedLists.reinsert(tl.posts, index, old.copy(hidden = false)))
        }
        setNotice(tr("Undone. It's back."))
    }

    var noticeAction by mutableStateOf<NoticeAction?>(null)
        private set
    fun showNotice(message: String, action: String, run: () -> Unit) {
        setNotice(message)
        noticeAction = NoticeAction(message, action, run)
    }

    fun followAuthor(post: Post) = viewModelScope.launch {
        followAuthorAction(post)
    }

    fun interestsChanged() {
        // For you feeds are found by ":foryou:" in their key. Bumping forYouVersion tells
        // observers to rebuild them.
        timelines.keys.filter { it.contains(":foryou:") }.forEach(timelines::remove)
        forYouWhy.clear()
        forYouVersion++
    }

    var forYouVersion by mutableStateOf(0)
        internal set

    // Resetting For you wipes its stored signals and drops the cached For you feeds.
    fun resetForYou() {
        listOf("affinity", "lessAuthors", "lessTags").forEach { fyPrefs.edit().remove(fyKey(it)).apply() }
        timelines.keys.filter { it.contains(":foryou:") }.forEach(timelines::remove)
        forYouWhy.clear()
        forYouVersion++
        setNotice("For you is reset. It starts again from who you follow and what's popular.")
    }

    internal fun replacePost(p: Post) {
        // Only replaces posts already in activityPosts and never adds new ones.
        if (activityPosts.containsKey(p.id)) activityPosts[p.id] = p
        // Iterates a copy because the loop writes entries back into timelines.
        for ((key, tl) in timelines.toMap())
            if (tl.posts.any { it.id == p.id }) timelines[key] = tl.copy(posts = tl.posts.map { old -> if (old.id == p.id) p else old })
        if (thread?.id == p.id) setThread(p)
    }

    internal fun removePosts(predicate: (Post) -> Boolean) {
        // Iterates a copy because every timeline is written back, even one with no matching posts.
        for ((key, tl) in timelines.toMap()) timelines[key] = tl.copy(posts = tl.posts.filterNot(predicate))
        if (thread?.let(predicate) == true) setThread(null)
        // Matching posts are collected first and only then removed, so the map is not changed
        // while its values are being walked.
        activityPosts.values.filter(predicate).forEach { activityPosts.remove(it.id) }
        stories = stories.filterNot(predicate)
    }

    // Looks up the terms state once; until they are accepted, asks for them and
    // remembers the action the person tried to do.
    internal suspend fun termsOk(action: String): Boolean {
        // A null termsAccepted means not yet known. A failed lookup leaves it null, so the next
        // call asks the server again; this call returns false.
        if (termsAccepted == null) termsAccepted = try { client.termsAccepted() } catch (e: Throwable) { setNotice(handle(e)); return false }
        if (termsAccepted == true) return true
        setAskTerms(action)
        return false
    }

    fun toggle(post: Post, action: String) {
        viewModelScope.launch {
            if (termsOk(action)) apply(action, post)
        }
    }

}
