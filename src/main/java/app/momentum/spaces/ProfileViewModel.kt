package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.BlockedPerson
import app.momentum.account.Conversation
import app.momentum.account.CoreClient
import app.momentum.account.Highlight
import app.momentum.account.InboxClient
import app.momentum.account.Profile
import app.momentum.account.ProfileClient
import kotlinx.coroutines.launch

// The logged in account's profiles, your own page and anyone you open.
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var repository: AccountRepository? = null
    var coreClient: CoreClient? = null
        private set
    private var account: Account? = null
    private lateinit var client: ProfileClient
    private lateinit var inboxClient: InboxClient
    lateinit var social: SocialViewModel
        private set

    val states = mutableStateMapOf<String, ProfileState>()

    /** The chat to return to when leaving a profile page, if any. */
    var returnTo: Conversation? = null

    /** The session token, or null before a repository is bound. */
    fun sessionToken(): String? = repository?.token

    /** Wires the backing client and writable view model once the session is known.
     *  Your own page cache is tied to one account: if a different person signs in,
     *  drop everything loaded for the previous one. */
    fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account, social: SocialViewModel) {
        this.repository = repository
        this.social = social
        coreClient = core
        // Refetch your own page when your posts change elsewhere.
        social.onOwnPostsChanged = { load("me", force = true) }
        // Rebinding the same account stops here, so the caches and clients survive. Only the
        // repository, social model, core client and post-change hook above are replaced.
        if (this.account?.userId == signedIn.userId) return
        this.account = signedIn
        // The token is read through a lambda on each request, so a refreshed token is picked up
        // without rebuilding the client.
        client = ProfileClient(core) { repository.token }
        inboxClient = InboxClient(core, { repository.token }, { signedIn.route })
        // Clear before load("me") below, so the previous account's pages can't be shown or
        // mistaken for the new one's.
        states.clear()
        stack.clear()
        shownIds.clear()
        photoLookups.clear()
        photoAsked.clear()
        viewing = null
        myId = null
        blocked = null  // forget the previous account's blocked list
        tags = null  // and its tags
        readTagPrefs()  // reread the stored tag settings for the new account
        // Load your own page for the new account.
        load("me")
    }

    private fun notice(text: String) = social.setNotice(text)
    private suspend fun handle(e: Throwable): String? = social.handle(e)
    /**
     * Unknown ids get a fresh empty state that is not stored in states.
     */
    fun state(id: String): ProfileState = states[id] ?: ProfileState()

    // Keep a freshly loaded profile, resolving the app-unique display id
    // for someone else's public profile, your own is the account's own.
    private fun store(p: Profile) {
        states[p.id] = ProfileState(p)
        when {
            // Your own profile is kept twice, under its real id and under the "me" alias used by
            // load("me").
            p.isOwner -> { myId = p.id; states["me"] = ProfileState(p) }
            // A failed or malformed resolve leaves no entry, so a later store of the same profile
            // tries again.
            p.appNumberVisible && !shownIds.containsKey(p.id) -> viewModelScope.launch {
                // Keep the resolved display id only when it has the VNW- shape.
                runCatching { inboxClient.resolveProfile(p.id).displayId }.getOrNull()
                    ?.takeIf { VNW.matches(it) }
                    ?.let { shownIds[p.id] = it }
            }
        }
    }

    private val photoLookups = mutableStateMapOf<String, String>()
    private val photoAsked = mutableSetOf<String>()

    // Photo path for an id, from a loaded profile or a lookup started once per id.
    fun knownPhoto(id: String): String? {
        state(id).profile?.let { return it.photoPath }
        // An empty string records a finished lookup with no photo, so it answers null without
        // asking again.
        photoLookups[id]?.let { return it.ifEmpty { null } }
        // photoAsked makes this one attempt per id, and a failed attempt is not retried. Before
        // the client is bound nothing is recorded, so a later call can still ask.
        if (this::client.isInitialized && id.isNotBlank() && photoAsked.add(id)) {
            viewModelScope.launch {
                runCatching { client.get(id) }.getOrNull()?.let {
                    photoLookups[id] = it.photoPath.orEmpty()
                }
            }
        }
        // The first call returns null; the photoLookups state map triggers recomposition when the
        // lookup lands.
        return null
    }

    val shownIds = mutableStateMapOf<String, String>()

    /** The app-unique display id to show a user: your own from the active
     *  account, an owner-granted public one from the cache, else null. */
    fun shownId(p: Profile): String? = when {
        p.isOwner -> account?.activeId
        p.appNumberVisible -> shownIds[p.id]
        else -> null
    }

    /** The stack of opened profile ids. */
    val stack = mutableStateListOf<String>()

    /** Your own account's profile id once loaded. */
    var myId by mutableStateOf<String?>(null)
        private set

    /** The profile currently shown, if any. */
    var viewing by mutableStateOf<Pair<String, Int>?>(null)

    /** Which chat to reopen when leaving a profile, if any. */
    var reopenChat: Conversation? by mutableStateOf(null)

    /** A save is in flight. */
    var saving by mutableStateOf(false)
        private set

    /** The last edit failure, or null. */
    var editError by mutableStateOf<String?>(null)

    var photoBusy by mutableStateOf(false)
        private set

    var connections by mutableStateOf(People())
        private set

    var blocked by mutableStateOf<List<BlockedPerson>?>(null)
        private set

    var blockedError by mutableStateOf<String?>(null)
        private set

    var requestCount by mutableStateOf(0)
        private set

    val highlights = mutableStateMapOf<String, List<Highlight>>()

    var archive by mutableStateOf<List<Highlight>?>(null)
        private set

    var tags by mutableStateOf<List<TagItem>?>(null)
        private set

    private val tagPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("profile_tags", Context.MODE_PRIVATE)
    }

    var tagsFrom by mutableStateOf("everyone")
        private set

    var tagsManual by mutableStateOf(true)
        private set

    companion object {
        private val USERNAME = Regex("^[a-zA-Z0-9_]{3,30}$")
        /**
         * Used with matches(), so the whole string must fit, e.g. "VNW-1234-AB-5678".
         */
        private val VNW = Regex("VNW-[0-9]{4}-[A-Z]{2}-([0-9]{4}|FE-[A-Z0-9]{1,24}-[0-9]{4})")
    }
}
