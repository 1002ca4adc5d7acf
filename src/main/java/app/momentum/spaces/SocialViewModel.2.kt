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
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.DemoViewsClient
import app.momentum.account.ForYou
import app.momentum.account.OrgSocialClient
import app.momentum.account.Person
import app.momentum.account.Post
import app.momentum.account.ProfileClient
import app.momentum.account.Reply
import app.momentum.account.SocialClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns the social clients, the signed-in account and the social UI state
 * (timelines, drafts, thread, Pulse, People and their per-user stores).
 */
class SocialViewModel(app: Application) : AndroidViewModel(app) {

    private var account: Account? = null
    private var cfSearchJob: Job? = null
    /**
     * Set only in bind; reading it earlier throws UninitializedPropertyAccessException, so callers
     * should check coreReady first.
     */
    lateinit var client: SocialClient
        private set
    lateinit var core: CoreClient
        private set
    private var mentionJob: Job? = null
    private var onOwnPostsChanged: (() -> Unit)? = null
    private var onPostAction: ((Post, String) -> Unit)? = null
    private var orgClient: OrgSocialClient? = null
    private var profileClient: ProfileClient? = null
    private var repository: AccountRepository? = null
    private var suggestionsLoading = false
    private var termsAccepted: Boolean? = null
    private var trendingAt = 0L
    private var viewsClient: DemoViewsClient? = null
    private var viewsJob: Job? = null

    /**
     * Turns true on the first bind and stays true, so UI can tell when client and core are usable.
     */
    var coreReady by mutableStateOf(false)
        private set

    val timelines = mutableStateMapOf<String, Timeline>()
    val scopes = mutableStateMapOf<String, String>()

    var pulseQuery by mutableStateOf("")

    var notice by mutableStateOf<String?>(null)

    var myProfileId: String? by mutableStateOf(null)
        private set
    var askTerms by mutableStateOf<String?>(null)
        private set
    var draft by mutableStateOf<Draft?>(null)
        internal set

    var thread by mutableStateOf<Post?>(null)
        private set

    var replies by mutableStateOf<List<Reply>>(emptyList())
        private set
    var repliesLoading by mutableStateOf(false)
        private set
    var replyError by mutableStateOf<String?>(null)
        private set

    var people by mutableStateOf<List<Person>>(emptyList())
        internal set
    var peopleLoading by mutableStateOf(false)
        private set
    var peopleError by mutableStateOf<String?>(null)
        private set

    internal val ownRecent = mutableMapOf<String, List<Post>>()
    private val forYouWhy = mutableStateMapOf<String, ForYou.Ranked>()
    private val mediaHasAudio = mutableStateMapOf<String, Boolean>()
    private val audioPlayed = mutableSetOf<String>()
    private val threadsAbout = mutableStateMapOf<String, Timeline>()
    private val profileCursors = mutableMapOf<String, String>()
    private val cardPosts = mutableMapOf<String, Post>()
    private val seenStories = mutableStateMapOf<String, Boolean>()
    /**
     * Mode 0 is MODE_PRIVATE. Seen story ids are kept per user under "seen:" plus the user id.
     */
    private val storyPrefs: SharedPreferences = app.getSharedPreferences("momentum-stories", 0)
    private val views = mutableStateMapOf<String, Int>()
    private val viewsWanted = mutableSetOf<String>()
    private val viewsQueued = mutableSetOf<String>()
    private val viewsSent = mutableSetOf<String>()
    private val viewsAt = mutableMapOf<String, Long>()
    private val activityPosts = mutableStateMapOf<String, Post>()
    private val prefs: SharedPreferences = app.getSharedPreferences("momentum-activity", 0)
    private var lastPeopleQuery = ""
    private val sewn = mutableSetOf<String>()
    private val openReplyBranches = mutableStateMapOf<String, Boolean>()

    /**
     * Binds the signed-in account and repository. The per-user local stores
     * are rebound on every call; the clients and all social state are rebuilt
     * only when the account changes.
     */
    fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account) {
        // These three are refreshed on every call, even when the early return below keeps the rest
        // of the session.
        this.repository = repository
        this.core = core
        coreReady = true

        // Per-user local stores follow the signed-in identity.
        MutedAccounts.bind(getApplication(), signedIn.userId)
        // These bind before the same-user check so a repeated bind still points them at the
        // current user.
        FeedPins.bind(getApplication(), signedIn.userId)
        HiddenWords.bind(getApplication(), signedIn.userId)
        WatchHistory.bind(getApplication(), signedIn.userId)

        // On the first call account is null, so the comparison fails and the full rebuild runs.
        if (account?.userId == signedIn.userId) return // same user — keep the open session
        account = signedIn

        client = SocialClient(core) { repository.token }
        orgClient = OrgSocialClient(core) { repository.token }
        // Clearing the post-as choices keeps a new user from posting as the previous user's
        // organizations.
        postAs = emptyList(); closeOrganization()
        // No recall backend is configured in this build, so viewsClient stays null.
        viewsClient = "".ifBlank { null }
            ?.let { DemoViewsClient(CoreClient(it, "spaces")) { repository.token } }
        // View counts and their queues belong to the old session and are dropped together with
        // viewsClient.
        views.clear(); viewsAt.clear(); viewsWanted.clear(); viewsQueued.clear(); viewsSent.clear()
        profileClient = ProfileClient(core) { repository.token }
        profileCursors.clear()
        timelines.clear(); scopes.clear(); images.evictAll()
        draft = null; thread = null; termsAccepted = null
        // Cleared before the lookup starts, so the previous user's id is never shown while it
        // runs.
        myProfileId = null
        people = emptyList()
        trending = null; trendingAt = 0L
        openSound = null; savedSounds = loadSavedSounds(); SoundMix.tidy(getApplication())
        // Resolve who I am; a failure must not break the feed.
        viewModelScope.launch {
            try { myProfileId = client.myProfileId() } catch (e: Throwable) { handle(e) }
        }
        activity = null; activityPosts.clear()
        // A missing key gives 0, so a new user starts with no activity marked seen.
        activitySeen = prefs.getLong("seen:" + signedIn.userId, 0L)
        stories = emptyList(); seenStories.clear()
        // The non-null default makes the !! hold. The set is only read, never changed.
        storyPrefs.getStringSet("seen:" + signedIn.userId, emptySet())!!
            .forEach { seenStories[it] = true }
        activityFloor = null; activityFilter = "all"
        suggestions = null; suggestionsError = null; suggestionsOpen = false
        closeFriends = null; closeFriendsOpen = false
        closeFriendCandidates = emptyList()
        // The callback is registered first, then syncMutes applies the mute list that already
        // exists.
        MutedAccounts.setOnChange { id, person -> syncMuteKey(id, person) }
        syncMutes()
    }
}
