package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.Highlight
import app.momentum.account.Post
import app.momentum.account.ProfileClient
import kotlinx.coroutines.launch

// This file shows part 6 of the ProfileViewModel class. It covers loading and editing the
// archive and highlights, and reading and saving the tag rules and the pending tag count. The
// members below are declared in other parts of the class and are used here:
//   val myId: String?
//   fun notice(s: String)
//   suspend fun handle(e: Throwable): String
//   val highlights: SnapshotStateMap<String, List<Highlight>>
//   var archive: List<Post>? (private set)
//   fun loadHighlights(id: String): Job
//   fun loadTags(): Job
//   class TagItem
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private var account: Account? = null

    lateinit var client: ProfileClient

    // ── archive ───────────────────────────────────────────────────────────────────────────────

    /** Load your archive; on failure, report it and show an empty archive. */
    fun loadArchive() = viewModelScope.launch {
        runCatching { client.content("me", "archive").posts }
            .onSuccess { archive = it }
            .onFailure { notice("Couldn't load your archive: ${handle(it)}"); archive = emptyList() }
    }

    // ── highlights (create / remove) ──────────────────────────────────────────────────────────

    /** Create a highlight from the given posts, then refresh your highlights before calling [done]. */
    fun createHighlight(title: String, ids: List<String>, done: () -> Unit) = viewModelScope.launch {
        try {
            // The first post id is passed as the extra argument, or null when ids is empty.
            client.createHighlight(title, ids, ids.firstOrNull())
            // The join makes the refreshed highlights visible before done() runs; with no myId the
            // refresh is skipped.
            myId?.let { loadHighlights(it).join() }   // wait for the refresh so done() sees it
            notice("Highlight added to your profile.")
            done()
        } catch (e: IllegalArgumentException) {
            // The exception's own message is shown to the user as the reason.
            notice(e.message ?: "Check the highlight.")
        } catch (e: Exception) {
            notice("Couldn't add it: ${handle(e)}")
        }
    }

    fun deleteHighlight(h: Highlight) = viewModelScope.launch {
        try {
            client.deleteHighlight(h.id)
            // The deleted highlight is filtered out locally instead of reloading; nothing changes
            // when myId is null.
            myId?.let { u -> highlights[u] = highlights[u].orEmpty().filterNot { it.id == h.id } }
            notice("Highlight removed.")
        } catch (e: Exception) { notice("Couldn't remove it: ${handle(e)}") }
    }

    /** Remove a post from your archive, dropping it from the local list. */
    fun removeArchived(p: Post) = viewModelScope.launch {
        try {
            client.removeArchived(p.id)
            // A null archive stays null, so an unloaded archive is not turned into an empty one.
            archive = archive?.filterNot { it.id == p.id }
        } catch (e: Exception) { notice("Couldn't remove it: ${handle(e)}") }
    }

    // ── tags ──────────────────────────────────────────────────────────────────────────────────

    var tags: List<TagItem>? by mutableStateOf(null)
        internal set

    /** Number of loaded tags that are not yet approved. */
    val pendingTags: Int
        get() = tags?.count { !it.tag.approved } ?: 0

    private val tagPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("momentum.tags", Context.MODE_PRIVATE)
    }

    var tagsFrom: String by mutableStateOf("everyone")
        private set

    var tagsManual: Boolean by mutableStateOf(true)
        private set

    /** Read the saved tag rules of the signed-in account. */
    private fun readTagPrefs() {
        val userId = account?.userId ?: return
        // Keys carry the user id, so each account keeps its own rules; a missing key means
        // "everyone" and manual approval.
        tagsFrom = tagPrefs.getString("from:$userId", "everyone")!!
        tagsManual = tagPrefs.getBoolean("manual:$userId", true)
    }

    /** Save the tag rules of the signed-in account and reload the tags. */
    fun setTagRules(from: String = tagsFrom, manual: Boolean = tagsManual) {
        // An invalid value throws IllegalArgumentException before anything is changed or saved,
        // even with no account signed in.
        require(from in setOf("everyone", "following", "none"))
        // With no signed-in account, the rules stay as they are, nothing is saved and tags are not
        // reloaded.
        val userId = account?.userId ?: return
        tagsFrom = from
        tagsManual = manual
        // apply() writes in the background, and the fields above already hold the new values.
        tagPrefs.edit().putString("from:$userId", from).putBoolean("manual:$userId", manual).apply()
        loadTags()
    }
}
