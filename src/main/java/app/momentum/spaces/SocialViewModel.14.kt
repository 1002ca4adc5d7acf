package app.momentum.spaces

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.Person
import app.momentum.account.Post
import app.momentum.account.SocialClient
import app.momentum.design.tr
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SocialViewModel(application: Application) : AndroidViewModel(application) {

    /** Open post lists by key, e.g. `single:{postId}:{kind}` for one opened post. */
    private val timelines = mutableStateMapOf<String, Timeline>()

    /** Known posts by id; preferred over the passed-in copy when one is opened. */
    private val activityPosts = mutableStateMapOf<String, Post>()

    private lateinit var prefs: SharedPreferences
    private var account: Account? = null

    private lateinit var client: SocialClient

    /** The inbox's "since" mark, taken from the read mark on entering the inbox. */
    var activityFloor: Long? by mutableStateOf(null)

    var activityFilter: String by mutableStateOf("")

    var lastPeopleQuery = ""

    /** Suggested people; null until first fetched. */
    var suggestions: List<Person>? by mutableStateOf(null)
        internal set
    var suggestionsError: String? by mutableStateOf(null)
        private set
    var suggestionsOpen: Boolean by mutableStateOf(false)
    private var suggestionsLoading = false

    /** Stores the newest inbox entry's time as read, per user. */
    fun markActivitySeen() {
        // Returns when activity is null or empty. The mark only moves forward, so an older list
        // cannot lower it.
        val latest = activity?.maxOfOrNull { it.at } ?: return
        if (latest > activitySeen) {
            activitySeen = latest
            // Stored per user under "seen:{userId}". Without an account the mark is kept only in
            // memory.
            account?.let { prefs.edit().putLong("seen:" + it.userId, latest).apply() }
        }
    }

    fun openActivityPost(post: Post, replies: Boolean, show: (String) -> Unit) {
        val key = "single:" + post.id + ":" + post.kind
        // The key includes the kind, so the same post opened as different kinds gets separate
        // lists. The list is marked exhausted because it holds exactly one post and never pages.
        timelines[key] = Timeline(listOf(activityPosts[post.id] ?: post), exhausted = true)
        show(key)
        if (replies) {
            openReplies(post)
        }
    }

    fun enterActivity() {
        // The floor is a snapshot: a later markActivitySeen does not move it, so entries newer
        // than the floor stay marked as new for this visit.
        activityFloor = activitySeen
    }

    /** Fetches suggestions unless a fetch is running or they are already loaded
     *  (unless [force]); the own profile is left out. */
    fun loadSuggestions(force: Boolean = false) {
        // Only one fetch runs at a time. Without force, any non-null list, even an empty one,
        // counts as loaded.
        if (!suggestionsLoading && (suggestions == null || force) && account != null) {
            suggestionsLoading = true
            viewModelScope.launch {
                try {
                    suggestions = getClient().suggestions(30).filter { it.id != myProfileId }
                    suggestionsError = null
                } catch (e: Exception) {
                    suggestionsError = handle(e)
                    if (suggestions == null) {
                        // A failed first fetch leaves an empty list, so the non-forced path will
                        // not retry until force is passed.
                        suggestions = emptyList()
                    }
                }
                suggestionsLoading = false
            }
        }
    }

    fun openSuggestions() {
        suggestionsOpen = true
        loadSuggestions(true)
    }

    /** Optimistically removes a suggestion and records the dismissal;
     *  the previous list comes back if that fails. */
    fun dismissSuggestion(p: Person) = viewModelScope.launch {
        val prev = suggestions
        suggestions = suggestions?.filter { it.id != p.id }
        try {
            getClient().dismissSuggestion(p.id)
        } catch (e: Exception) {
            // Puts back the list as it was when the dismissal started.
            suggestions = prev
            notice = tr("Couldn't update: {0}", handle(e))
        }
    }

    fun followSuggested(p: Person) = viewModelScope.launch { followUser(p) }

    var closeFriends: List<Person>? by mutableStateOf(null)
        private set
    var closeFriendsError: String? by mutableStateOf(null)
        private set
    var closeFriendsOpen: Boolean by mutableStateOf(false)

    /** Search results for the close-friends picker; null = not searched yet. */
    var closeFriendCandidates: List<Person>? by mutableStateOf(null)
        internal set
    var closeFriendSearching: Boolean by mutableStateOf(false)
        internal set
    private var cfSearchJob: Job? = null

    fun loadCloseFriends() = viewModelScope.launch {
        if (account == null) return@launch
        try {
            closeFriends = getClient().closeFriends()
            closeFriendsError = null
        } catch (e: Exception) {
            closeFriendsError = handle(e)
        }
    }

    /** Only the latest query's result lands; a cleared query clears the picker.
     *  Superseded searches are cancelled, not just ignored. */
    fun searchCloseFriendCandidates(query: String) {
        // Cancelling first keeps an older, slower response from overwriting the newer query's
        // results.
        cfSearchJob?.cancel()
        cfSearchJob = viewModelScope.launch {
            if (query.isBlank()) {
                closeFriendCandidates = null
                return@launch
            }
            closeFriendSearching = true
            try {
                closeFriendCandidates = getClient().people(query)
            } catch (_: Exception) {
                // A failed search shows no candidates rather than an error.
                closeFriendCandidates = emptyList()
            }
            closeFriendSearching = false
        }
    }

    fun searchPeople(query: String) = viewModelScope.launch {
        peopleLoading = true
        peopleError = null
        try {
            people = getClient().people(query)
        } catch (e: Exception) {
            peopleError = handle(e)
        }
        peopleLoading = false
    }

    fun follow(person: Person) = viewModelScope.launch { followUser(person) }

}
