package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.ActivityItem
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.DemoViewsClient
import app.momentum.account.ForYou
import app.momentum.account.Media
import app.momentum.account.Mentions
import app.momentum.account.OrgAuditItem
import app.momentum.account.OrgPage
import app.momentum.account.OrgRef
import app.momentum.account.OrgSocialClient
import app.momentum.account.OrgTeamMember
import app.momentum.account.Person
import app.momentum.account.PhotoEdits
import app.momentum.account.PhotoLook
import app.momentum.account.Post
import app.momentum.account.ProfileClient
import app.momentum.account.ReelsClient
import app.momentum.account.Reply
import app.momentum.account.ShareLink
import app.momentum.account.SocialClient
import app.momentum.account.Sounds
import app.momentum.account.StoryViewer
import app.momentum.account.TrendingClient
import app.momentum.account.TimelinePage
import app.momentum.account.TrendingTag
import app.momentum.design.tr
import app.momentum.spaces.camera.PhotoRender
import app.momentum.spaces.reels.ReelStudioRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.UnsupportedEncodingException
import java.util.LinkedHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the social clients, the signed-in account and the social UI state
 * (timelines, drafts, thread, Pulse, People and their per-user stores).
 * The social brain: it owns the [SocialClient] engine (built on the shared
 * [AccountRepository]'s token), the timelines, their scopes and the local
 * For You preferences.
 */
class SocialViewModel(application: Application) : AndroidViewModel(application) {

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
    /** The chosen scope per timeline kind. */
    val scopes = mutableStateMapOf<String, String>()

    var pulseQuery by mutableStateOf("")

    var notice by mutableStateOf<String?>(null)

    var myProfileId: String? by mutableStateOf(null)
        private set
    var askTerms by mutableStateOf<String?>(null)
        private set
    var draft by mutableStateOf<Draft?>(null)
        internal set

    /** The post whose replies are open. */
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
    private val audioPlayed = mutableSetOf<String>()
    /**
     * Mode 0 is MODE_PRIVATE. Seen story ids are kept per user under "seen:" plus the user id.
     */
    private val storyPrefs: SharedPreferences = application.getSharedPreferences("momentum-stories", 0)
    private val prefs: SharedPreferences = application.getSharedPreferences("momentum-activity", 0)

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
        LikeCounts.load(getApplication())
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
        _activity.value = null; activityPosts.clear()
        // A missing key gives 0, so a new user starts with no activity marked seen.
        _activitySeen.value = prefs.getLong("seen:" + signedIn.userId, 0L)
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
        MutedAccounts.onChange = { id, person -> syncMuteKey(id, person) }
        syncMutes()
    }

    fun publish(d: Draft) {
        draft = d.copy(error = null)
        viewModelScope.launch {
            // cur carries the uploaded map forward, so if a later step fails the saved draft still
            // knows which images are done, and a retry skips them.
            var cur = d
            try {
            // 1. Upload each image once; images already uploaded are reused.
            val mediaUrls = mutableListOf<String>()
            d.media.forEachIndexed { i, uri ->
                val already = cur.uploaded[uri]
                if (already != null) { mediaUrls += already; return@forEachIndexed }
                cur = cur.copy(status =
                    if (d.media.size > 1) "Uploading ${i + 1} of ${d.media.size}…" else "Uploading…")
                draft = cur
                // A Flow with a sound gets it mixed in before anything else touches the file.
                var src = uri
                val chosen = d.sound
                if (chosen != null && d.kind == "flow") {
                    cur = cur.copy(status = "Adding the sound…")
                    draft = cur
                    val out = SoundMix.target(getApplication(), uri, chosen.postId)
                    SoundMix.mix(getApplication(), uri, chosen.file, out)
                    src = Uri.fromFile(out)
                    cur = cur.copy(status = "Uploading…")
                    draft = cur
                }
                val edit = d.edits[uri]
                // Any edit that isn't empty is rendered to JPEG. A story is rendered whenever an
                // edit entry exists, even an empty one. Otherwise prepare handles the file.
                val (bytes, mime) = if (edit != null && !edit.isEmpty || (d.kind == "story" && edit != null)) {
                    val f = PhotoRender.export(getApplication(), uri, edit, d.kind)
                    f.readBytes() to "image/jpeg"
                } else prepare(src, d.kind, d.looks[uri])
                val url = client.upload(bytes, mime, d.kind)
                mediaUrls += url
                cur = cur.copy(uploaded = cur.uploaded + (uri to url))
                draft = cur
            }
            cur = cur.copy(status = "Publishing…")
            draft = cur
            // A Pulse thread posts one tweet per segment: the first goes in as the post,
            // the rest become a reply chain.
            val segments = (listOf(d.text to null) + d.extra.mapIndexed { i, s -> s to d.extraMedia.getOrNull(i) })
                .map { (t, img) -> t.trim() to img }
                .filter { it.first.isNotEmpty() || it.second != null }
            val texts = segments.map { it.first }
            // A thread needs a pulse with at least two kept segments, posted as yourself. For
            // example, text plus two extras gives the first post a "1/3" suffix.
            val multi = d.kind == "pulse" && texts.size > 1 && d.asOrg == null
            val aboutRef = d.about?.let { "\n" + ShareLink.post(it.id) }.orEmpty()
            val body = when {
                multi -> texts.first() + aboutRef + "\n\n1/${texts.size}"
                d.about != null -> d.text.trim() + aboutRef
                else -> d.text.trim()
            }.trim()
            // A Flow's text carries the sound it uses.
            val text = d.sound?.takeIf { d.kind == "flow" }?.let { Sounds.withSound(body, it.postId) } ?: body
            val post = client.publish(
                d.kind, d.clientId, text, mediaUrls, d.visibility, d.quote?.id,
                audience = if (d.kind == "story") d.audience else null,
                asOrganization = d.asOrg?.id)
            // Post the rest of a thread in order, each one replying to the last.
            if (multi) {
                var prev: String? = null
                segments.drop(1).forEachIndexed { i, seg ->
                    cur = cur.copy(status = "Posting ${i + 2} of ${texts.size}…")
                    draft = cur
                    // i counts from the second segment, so the first reply reads "2/3".
                    val n = "\n\n${i + 2}/${texts.size}"
                    // A segment with an image is posted as a standalone Pulse and the reply links to it.
                    val link = seg.second?.let { img ->
                        val url = cur.uploaded[img]
                            ?: prepare(img, "pulse").let { (b, m) -> client.upload(b, m, "pulse") }
                                .also { cur = cur.copy(uploaded = cur.uploaded + (img to it)); draft = cur }
                        val child = client.publish(
                            "pulse", SocialClient.newClientId(), (seg.first + n).trim(),
                            mediaIds = listOf(url), visibility = d.visibility)
                        "\n" + ShareLink.post(child.id)
                    }.orEmpty()
                    val cid = SocialClient.newClientId()
                    client.reply(post.id, cid, (seg.first + n + link).trim(), parentId = prev)
                    // The new reply is found again by its clientId. If it isn't listed, prev
                    // becomes null and the next reply goes under the post itself.
                    prev = client.replies(post.id).firstOrNull { it.clientId == cid }?.id
                }
            }
            d.about?.let { threadsAbout.remove(it.id) }
            // Tag on the way out: the people you chose, then anyone the text names by @handle.
            val mentioned = Mentions.mentions((listOf(d.text) + d.extra).joinToString("\n"))
            var missedTags = 0
            if (d.kind != "story" && d.asOrg == null && (d.tags.isNotEmpty() || mentioned.isNotEmpty())) {
                cur = cur.copy(status = "Tagging people…")
                draft = cur
                // A tag that fails is counted so the notice can say so.
                val wanted = d.tags.map { it.id } +
                    mentioned.mapNotNull { runCatching { client.profileIdFor(it) }.getOrNull() }
                // Duplicates are removed before dropping yourself, and at most 20 people are
                // tagged.
                wanted.distinct()
                    .filter { it != myProfileId }
                    .take(20)
                    .forEach { id ->
                        if (!runCatching { client.tag(post.id, id) }.getOrDefault(false)) missedTags++
                    }
            }
            draft = null
            // Keep it locally so it shows this session; the refresh below brings the server's copy.
            // An organisation-authored post is not yours, so it stays off your profile.
            if (d.asOrg == null)
                // Only the 20 newest per kind are kept.
                ownRecent[d.kind] = (listOf(post) + (ownRecent[d.kind].orEmpty())).take(20)
            // Let the Feed screen find what you just made.
            lastPosted = post.id
            // Put the new post at the top of both timelines for its kind.
            listOf(key(d.kind, "following"), key(d.kind, "foryou")).forEach { k ->
                val t = timelines[k] ?: Timeline()
                // The post is moved rather than added again if the timeline already holds it.
                timelines[k] = t.copy(posts = listOf(post) + t.posts.filterNot { it.id == post.id })
            }
            refreshOwnProfile()
            // A personal story lands on your set at once.
            // An organisation's is not yours, so it never reaches your set.
            if (d.kind == "story" && d.asOrg == null) {
                stories = listOf(post) + stories.filterNot { it.id == post.id }
                markStorySeen(post)
            }
            // Posted as the organisation you're looking at, reload it to show the post.
            if (d.asOrg != null && openOrg == d.asOrg.id) loadOrganization()
            notice = when (d.kind) {
                "story" ->
                    if (post.closeFriends) "Added to your story for close friends · visible for 24 hours."
                    else "Added to your story · visible for 24 hours."
                "pulse" -> "Posted to Pulse."
                "flow"  -> "Posted to Flow."
                else    -> "Posted to Feed."
            }
            if (missedTags > 0) notice = (notice ?: "") + if (missedTags == 1)
                " 1 person couldn't be tagged (they can't see this post)."
            else " $missedTags people couldn't be tagged (they can't see this post)."
            // This replaces the whole notice. Tagging never runs for an organisation, so no
            // missed-tag text is lost.
            if (d.asOrg != null) notice = "Posted as ${d.asOrg.name}."
            } catch (e: Exception) {
                // This restores cur rather than d, so URLs uploaded before the failure survive a
                // retry. An IllegalArgumentException's message is shown as is, and anything else
                // goes through handle.
                draft = cur.copy(status = null, error = if (e is IllegalArgumentException) e.message else handle(e))
            }
        }
    }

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

    fun load(kind: String, bust: Boolean = false) {
        val k = currentKey(kind)
        val q = if (kind == "pulse") pulseQuery.trim() else ""
        // A search query never runs against a ranked or pinned scope.
        val scope = scope(kind).let {
            if ((it == "foryou" || Pins.of(it) != null) && q.isNotEmpty()) "explore" else it
        }
        val t = timelines[k] ?: Timeline()
        if (kind == "feed" || kind == "pulse") {
            // A forced refresh refetches suggestions only when the list is known and empty.
            loadSuggestions(bust && suggestions?.isEmpty() == true)
        }
        // A load already in flight is never restarted, even when forced.
        if (!t.loading && (!t.loaded || bust)) {
            timelines[k] = t.copy(loading = true, error = null)
            viewModelScope.launch {
                try {
                    // For You is ranked here and a pinned topic gathered here; the server pages
                    // only following, explore and saved.
                    val pin = Pins.of(scope)
                    val page = when {
                        scope == "foryou" -> TimelinePage(rankForYou(kind), false)
                        pin != null -> TimelinePage(pinnedPosts(kind, pin), false)
                        else -> client.timeline(kind, scope, null, q)
                    }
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
        notice = "You'll see less from ${post.name} in For you for 2 weeks."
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
        notice = "You'll see less about #$tag in For you for 30 days."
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
            notice = tr("Couldn't update: {0}", handle(e))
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
        notice =
            if (savedSounds.any { it.first == original.id }) "Sound saved on this phone."
            else "Removed from saved sounds."
    }
    private fun undoNotInterested(
        post: Post,
        removed: Map<String, Pair<Int, Post>>
    ): Job = viewModelScope.launch {
        try {
            client.notInterested(post.id, false)
        } catch (e: Exception) {
            notice = tr("Couldn't update: {0}", handle(e))
            // If the server call fails, nothing is put back and the posts stay hidden.
            return@launch
        }
        // Put each removed post back at the index it was taken from.
        for ((feedKey, item) in removed) {
            val (index, old) = item
            // "@grid" stands for the explore grid, not a key in timelines.
            if ("@grid" == feedKey) {
                exploreGrid = exploreGrid?.let { NotInterestedLists.reinsert(it, index, old.copy(notInterested = false)) }
                continue
            }
            // A feed dropped since the removal is skipped.
            val tl = timelines[feedKey] ?: continue
            timelines[feedKey] = tl.copy(posts = NotInterestedLists.reinsert(tl.posts, index, old.copy(notInterested = false)))
        }
        notice = tr("Undone. It's back.")
    }

    var noticeAction by mutableStateOf<NoticeAction?>(null)
        private set
    fun showNotice(message: String, action: String, run: () -> Unit) {
        notice = message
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
        notice = "For you is reset. It starts again from who you follow and what's popular."
    }

    internal fun replacePost(p: Post) {
        // Only replaces posts already in activityPosts and never adds new ones.
        if (activityPosts.containsKey(p.id)) activityPosts[p.id] = p
        // Iterates a copy because the loop writes entries back into timelines.
        for ((key, tl) in timelines.toMap())
            if (tl.posts.any { it.id == p.id }) timelines[key] = tl.copy(posts = tl.posts.map { old -> if (old.id == p.id) p else old })
        if (thread?.id == p.id) thread = p
    }

    internal fun removePosts(predicate: (Post) -> Boolean) {
        // Iterates a copy because every timeline is written back, even one with no matching posts.
        for ((key, tl) in timelines.toMap()) timelines[key] = tl.copy(posts = tl.posts.filterNot(predicate))
        if (thread?.let(predicate) == true) thread = null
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
        if (termsAccepted == null) termsAccepted = try { client.termsAccepted() } catch (e: Throwable) { notice = handle(e); return false }
        if (termsAccepted == true) return true
        askTerms = action
        return false
    }

    fun toggle(post: Post, action: String) {
        viewModelScope.launch {
            if (termsOk(action)) toggle(action, post)
        }
    }

    suspend fun reelsUsing(id: String): List<Post> {
        return try {
            // Only posts whose soundFrom matches id are kept. Any failure gives an empty list.
            // Reels using a sound carry its line in their caption, so that line is the query.
            client.timeline("flow", "explore", query = Sounds.line(id)).posts
                .filter { it.soundFrom == id }
        } catch (e: Throwable) { emptyList() }
    }

    fun useSound(reel: Post) = viewModelScope.launch {
        // soundBusy keeps a second tap from starting another download. The finally block clears it
        // even after the early returns below.
        if (soundBusy) return@launch
        // With reels released, the reel opens in the studio instead of lending its sound to a draft.
        if (ReleaseGates.reels) {
            if (!termsOk("compose:flow")) return@launch
            openSound = null
            reelStudio = ReelStudioRequest(reel)
            return@launch
        }
        soundBusy = true
        try {
            // A reel that reuses a sound points at its source through soundFrom, so the sound and
            // its credited id and name come from that original post.
            val original = if (reel.soundFrom != null) postById(reel.soundFrom!!) else reel
            if (original == null) {
                notice = "The original sound isn't available any more."
                return@launch
            }
            if (original.visibility != "public") {
                notice = "Only sounds from public reels can be used."
                return@launch
            }
            val video = original.media.firstOrNull { it.isVideo }
            if (video == null) {
                notice = "This reel has no sound to use."
                return@launch
            }
            val file = withContext(Dispatchers.IO) { soundFile(original, video) }
            val usable = withContext(Dispatchers.IO) { hasAudio(file) }
            if (!usable) {
                notice = "This reel has no sound to use."
                return@launch
            }
            val sound = ReelSound(original.id, original.name, file)
            openSound = null
            val current = draft
            // An open flow draft keeps its clips but drops their volumes, as removeSound also does
            // when the sound changes. Otherwise a new flow draft starts after the terms check.
            if (current?.kind == "flow") editDraft { it.copy(clipVolumes = emptyMap(), sound = sound) }
            else {
                if (!termsOk("compose:flow")) return@launch
                draft = Draft(kind = "flow", sound = sound)
            }
        } catch (e: Exception) {
            notice = "Couldn't get that sound: ${handle(e)}"
        } finally {
            soundBusy = false
        }
    }

    fun useSoundById(id: String) = viewModelScope.launch {
        val original = postById(id)
        if (original == null) {
            notice = "The original sound isn't available any more."
            return@launch
        }
        // join completes this job only once useSound has finished.
        useSound(original).join()
    }

    fun removeSound() {
        editDraft { it.copy(clipVolumes = emptyMap(), sound = null) }
    }

    // This part of the SocialViewModel class holds the composing, organization-page,
    // and organization-loading state and the actions that change it.
    /**
     * Must be assigned before any org action runs.
     */
    lateinit var orgClient: OrgSocialClient
        private set

    // ---- Create ----
    /**
     * Open the composer for a post kind, once the terms check for that kind passes.
     */
    fun startCompose(kind: String, quote: Post? = null, about: Post? = null) = viewModelScope.launch {
        if (!termsOk("compose:$kind")) return@launch
        // A new flow without an embed opens the reel studio when reels are
        // enabled; everything else opens the composer draft.
        if (kind == "flow" && quote == null && about == null &&
            ReleaseGates.reels
        ) {
            reelStudio = ReelStudioRequest()
        } else {
            draft = Draft(kind, quote = quote, about = about)
            // Fetches the orgs the viewer can post as, but only when a draft opened.
            refreshPostAs()
        }
    }

    // ---- Orgs ----

    /** Organizations the viewer can post as — null until first loaded. */
    var postAs by mutableStateOf<List<OrgRef>?>(null)
        private set

    private fun refreshPostAs() = viewModelScope.launch {
        // A failed fetch is ignored, and postAs keeps its previous value, which is null until a
        // fetch first succeeds.
        runCatching { orgClient.mine() }.onSuccess { postAs = it }
    }

    /** Pick the org the draft posts AS. Posting as an org clears the tags,
     *  extras, extra media and sound, and sets the audience to everyone;
     *  null posts as the viewer again. */
    fun postAsOrg(ref: OrgRef?) {
        editDraft { d ->
            if (ref != null) {
                d.copy(
                    tags = emptyList(),
                    extra = emptyList(),
                    extraMedia = emptyList(),
                    sound = null,
                    // An org has no friends — it cannot author an audience list.
                    audience = "everyone",
                    asOrg = ref,
                )
            } else {
                d.copy(asOrg = null)
            }
        }
    }

    /** Start composing a kind and, if the draft opened for it, post it as the org. */
    fun composeAs(org: OrgRef, kind: String) = viewModelScope.launch {
        // Waits for the launched compose to finish. If the terms check fails or the reel studio
        // opens instead, this call sets no draft of this kind, so the org is not applied.
        startCompose(kind).join()
        if (draft?.kind == kind) postAsOrg(org)
    }

    /** The organization page currently open, and what it holds. */
    var openOrg by mutableStateOf<String?>(null)
        private set
    var orgPage by mutableStateOf<OrgPage?>(null)
        internal set
    var orgKind by mutableStateOf<String?>(null)
        private set
    var orgPosts by mutableStateOf<List<Post>?>(null)
        private set
    var orgLoading by mutableStateOf(false)
        private set
    var orgError by mutableStateOf<String?>(null)
        private set
    /** Null = not yet loaded (so the Team surface can tell "empty" from "not
     *  fetched"). */
    var orgTeam by mutableStateOf<List<OrgTeamMember>?>(null)
        private set
    var orgAudit by mutableStateOf<List<OrgAuditItem>?>(null)
        private set

    fun openOrganization(id: String) {
        openOrg = id
        orgPage = null
        // Posts start as an empty list rather than null, while team and audit are reset to null to
        // mean "not fetched".
        orgPosts = emptyList()
        orgKind = "feed"
        orgTeam = null
        orgAudit = null
        orgError = null
        loadOrganization()
    }

    fun closeOrganization() {
        openOrg = null
        orgPage = null
        orgPosts = emptyList()
        orgTeam = null
        orgAudit = null
    }

    fun loadOrganization() = viewModelScope.launch {
        // With no page open there is nothing to load, and no loading or error state changes.
        val id = openOrg ?: return@launch
        orgLoading = true
        orgError = null
        try {
            orgPage = orgClient.page(id)
            // A blocked page carries no content — there is nothing to fetch.
            if (orgPage?.blocked != true) {
                orgPosts = orgClient.content(id, orgKind ?: "feed").posts
            }
        } catch (e: Exception) {
            orgError = handle(e)
        }
        // Reached on success and on failure, so the loading flag is cleared either way.
        orgLoading = false
    }

    fun orgTab(kind: String) {
        // Selecting the current tab does not reload it.
        if (kind == orgKind) return
        orgKind = kind
        // Clears the previous tab's posts so they are not shown while the new tab loads.
        orgPosts = emptyList()
        loadOrganization()
    }

    var orgBusy by mutableStateOf(false)
        private set

    fun followOrganization(id: String, on: Boolean) = viewModelScope.launch {
        followOrganizationAction(id, on)
    }

    /** Block or unblock this page. Blocking hides its posts. */
    fun blockOrganization(on: Boolean) = viewModelScope.launch {
        val orgId = openOrg ?: return@launch
        try {
            orgClient.block(orgId, on)
            // Posts are removed only on block; unblocking brings nothing back here, only the
            // reload does.
            if (on) removePosts { it.org?.id == orgId }
            notice = if (on) "${ orgPage?.ref?.name ?: "This page" } is blocked. Its posts are hidden."
                      else "Unblocked."
            // Waits for the reload to finish before this coroutine completes, so the page reflects
            // the new block state.
            loadOrganization().join()
        } catch (e: Exception) {
            notice = "Couldn't update: ${handle(e)}"
        }
    }

    /** Report this page for review. */
    fun reportOrganization(reason: String) = viewModelScope.launch {
        val orgId = openOrg ?: return@launch
        try {
            orgClient.report(orgId, reason)
            notice = "Thanks. The report was sent for review."
        } catch (e: Exception) {
            notice = "Couldn't report: ${handle(e)}"
        }
    }

    /** Save edits to the open page's profile. */
    fun editOrganization(
        bio: String, website: String, location: String, done: () -> Unit
    ) = viewModelScope.launch {
        val page = orgPage ?: return@launch
        orgBusy = true
        try {
            // A null result keeps the current page, and the success notice and done() still run.
            orgClient.edit(page.ref.id, page.revision, bio, website, location)?.let {
                orgPage = it
            }
            notice = "Page updated."
            done()
        } catch (e: Exception) {
            notice = "Couldn't save: ${handle(e)}"
        }
        // Reached after success or any caught Exception, so the busy flag always clears.
        orgBusy = false
    }

    /** Set the organization's logo or cover. [which] is "logo" or "cover". */
    fun setOrganizationImage(which: String, uri: Uri) = viewModelScope.launch {
        val page = orgPage ?: return@launch
        orgBusy = true
        try {
            val (data, contentType) = prepare(uri, "feed")
            orgClient.setImage(page.ref.id, which, data, contentType)?.let {
                orgPage = it
            }
            // Any value other than "logo" is reported as the cover.
            notice = if (which == "logo") "Logo updated." else "Cover updated."
        } catch (e: Exception) {
            notice = "Couldn't update: ${handle(e)}"
        }
        orgBusy = false
    }

    private val threadsAboutMap = mutableStateMapOf<String, Timeline>()

    val accountId: String? get() = account?.userId

    // ── Reels (Flow) ─────────────────────────────────────────────────────

    /** A non-null request opens the reel studio. */
    var reelStudio by mutableStateOf<ReelStudioRequest?>(null)

    /** A just-published reel: closes the studio and shows the post in Flow. */
    fun reelPublished(post: Post) {
        reelStudio = null
        // Newest first and capped at 20. With 20 already stored, the oldest one is dropped.
        ownRecent["flow"] = (listOf(post) + ownRecent["flow"].orEmpty()).take(20)
        lastPosted = post.id
        // Show it in both Flow timelines without waiting for a refetch.
        for (scope in listOf(key("flow", "following"), key("flow", "foryou"))) {
            val t = timelines[scope] ?: Timeline()
            // Any copy of the post already in the timeline is removed first, so it appears exactly
            // once, at the top.
            timelines[scope] = t.copy(posts = listOf(post) + t.posts.filterNot { it.id == post.id })
        }
        refreshOwnProfile()
        notice = "Posted to Flow."
    }

    /** Reports the first play of another user's reel audio; gated on `reels`. */
    fun audioPlayed(post: Post) {
        if (!ReleaseGates.reels) return
        // The set add comes last, so only reels that pass the other checks are recorded, and each
        // post is reported at most once for this view model's lifetime.
        if (post.audio?.trackId == null || isMine(post) || !audioPlayed.add(post.id)) return
        viewModelScope.launch { ReelsClient(core) { token }.played(post.id) }
    }

    // ── Threads about a post ─────────────────────────────────────────────

    val threadsAbout get() = threadsAboutMap

    fun loadThreadsAbout(post: Post, force: Boolean = false) {
        val current = threadsAboutMap[post.id] ?: Timeline()
        // Skip while a fetch is in flight. A loaded timeline is refetched only when forced.
        if (current.loading || (current.loaded && !force)) return
        // Marking it loading before launching makes a repeat call return at the check above. This
        // also clears any previous error.
        threadsAboutMap[post.id] = current.copy(loading = true, error = null)
        viewModelScope.launch { fetchThreadsAbout(post, this@SocialViewModel, current) }
    }

    fun dismissTerms() { askTerms = null }

    // ── Organisations ────────────────────────────────────────────────────

    fun loadOrgTeam() = viewModelScope.launch {
        val slug = openOrg ?: return@launch
        try {
            orgTeam = orgClient.team(slug)
            // The audit is fetched only if the team fetch succeeded. Either failure produces the
            // single notice below.
            orgAudit = orgClient.audit(slug)
        } catch (e: Exception) {
            notice = "Couldn't load the team: ${handle(e)}"
        }
    }

    /**
     * Toggles a member's can-write-socials role. `result` carries an
     * error message, or null on success.
     */
    fun setOrgSocialRole(
        member: OrgTeamMember, on: Boolean, password: String,
        result: (String?) -> Unit,
    ) = viewModelScope.launch {
        val slug = openOrg ?: return@launch
        val memberId = member.profileId
        if (memberId == null) {
            result("This member has no public profile yet.")
            return@launch
        }
        orgBusy = true
        try {
            orgClient.setSocialRole(slug, memberId, on, orgClient.passwordProof(password))
            orgTeam = orgClient.team(slug)
            orgAudit = orgClient.audit(slug)
            result(null)
            notice = member.name + if (on) " can now post as " +
                (orgPage?.ref?.name ?: "the organisation") + "."
                else " can no longer post as " + (orgPage?.ref?.name ?: "the organisation") + "."
        } catch (e: Exception) {
            // A 401 that mentions "credential" means a wrong password, not an ended session.
            result(if (e is CoreError && e.status == 401 && (e.message ?: "").contains("credential", ignoreCase = true))
                tr("That password isn't right.") else handle(e))
        }
        // Reached after both success and a caught failure, so the busy flag never stays set.
        orgBusy = false
    }

    // Posts, reports, profiles, and terms: accepting terms, deleting and reporting posts,
    // blocking authors, and loading profile timelines.

    lateinit var profileClient: ProfileClient
        private set

    // Next-page cursor per profile timeline key, for the paged Content API.
    private val profileCursors = mutableMapOf<String, String?>()

    fun acceptTerms() {
        // Captured before launching because askTerms is cleared inside the coroutine.
        val pending = askTerms ?: return
        viewModelScope.launch {
            try {
                client.acceptTerms()
                termsAccepted = true
                askTerms = null
                // A pending "compose:" request reopens the composer with its text.
                if (pending.startsWith("compose:")) {
                    draft = Draft(pending.removePrefix("compose:"))
                }
            } catch (e: Exception) {
                notice = handle(e)
                // Cleared on failure too, so the prompt closes while termsAccepted stays
                // unchanged.
                askTerms = null
            }
        }
    }

    fun isMine(post: Post): Boolean =
        post.authorId == myProfileId || post.org?.canManage == true

    fun delete(post: Post): Job = viewModelScope.launch {
        try {
            client.delete(post.id)
            removePosts { it.id == post.id }
            refreshOwnProfile()
            notice = "Post deleted."
        } catch (e: Exception) {
            notice = "Couldn't delete: " + handle(e)
        }
    }

    fun report(post: Post, reason: String): Job = viewModelScope.launch {
        try {
            client.report(post.id, reason)
            notice = "Thanks. The report was sent for owner review."
        } catch (e: Exception) {
            notice = "Couldn't report: " + handle(e)
        }
    }

    /** Blocks the post's author, or its organization, and hides every loaded post by them. */
    fun block(post: Post): Job = viewModelScope.launch { blockAction(post) }

    /**
     * For example, id "42" and kind "posts" give "profile:42:posts".
     */
    fun profileKey(id: String, kind: String): String = "profile:$id:$kind"

    fun profileTimeline(id: String, kind: String): Timeline =
        timelines[profileKey(id, kind)] ?: Timeline()

    fun loadProfile(id: String, kind: String, force: Boolean = false) {
        val key = profileKey(id, kind)
        val current = timelines[key] ?: Timeline()
        // Returns while a load is in flight even with force, so one key never has two requests
        // racing; force only repeats a finished load.
        if (current.loading || (current.loaded && !force)) return
        // Marked loading before the launch so repeated calls return early, and any earlier error
        // text is cleared.
        timelines[key] = current.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val page = profileClient.content(id, kind)
                profileCursors[key] = page.nextCursor
                // Replaces the whole entry, so earlier posts are dropped rather than appended.
                timelines[key] = Timeline(page.posts, false, false, page.unavailable, page.nextCursor != null, true)
            } catch (e: Exception) {
                // Re-read because the entry may have changed during the request. loaded is set on
                // failure so it is not retried without force.
                val now = timelines[key] ?: Timeline()
                timelines[key] = now.copy(loading = false, error = handle(e), loaded = true)
            }
        }
    }

    fun loadMoreProfile(id: String, kind: String) {
        val key = profileKey(id, kind)
        val current = timelines[key] ?: return
        // A null cursor means the last page came back without nextCursor, so there is nothing
        // further to fetch.
        val cursor = profileCursors[key] ?: return
        if (current.loading || current.loadingMore) return
        // Set before launching so a second call sees loadingMore and returns instead of fetching
        // the same page twice.
        timelines[key] = current.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                val dto = profileClient.content(id, kind, cursor)
                profileCursors[key] = dto.nextCursor
                // Re-read after the request, since savedChanged or a reload may have replaced the
                // entry meanwhile; a removed entry restarts from an empty Timeline.
                val existing = timelines[key] ?: Timeline()
                // distinctBy keeps the first occurrence, so already shown posts win over
                // overlapping ones from the new page.
                val merged = (existing.posts + dto.posts).distinctBy { it.id }
                timelines[key] = existing.copy(posts = merged, loadingMore = false, hasMore = dto.nextCursor != null)
            } catch (e: Exception) {
                val existing = timelines[key] ?: Timeline()
                timelines[key] = existing.copy(loadingMore = false)
                notice = handle(e)
            }
        }
    }

    // ── Saved posts of the signed-in user ─────────────────────────────

    // Insert/remove one post in the signed-in user's saved list so the tab
    // updates instantly when a card's Save is tapped (prepend on save, drop on
    // unsave), without refetching.
    internal fun savedChanged(p: Post) {
        val key = savedKey(p.kind)
        // Nothing to patch until the saved list has been loaded once; loadSaved fetches it fresh
        // then.
        val current = timelines[key] ?: return
        val posts = if (p.saved) {
            // Drops any older copy first, so re-saving moves the post to the front without
            // duplicating it.
            listOf(p) + current.posts.filter { it.id != p.id }
        } else {
            current.posts.filter { it.id != p.id }
        }
        timelines[key] = current.copy(posts = posts)
    }

    // Timeline key of the saved posts of one kind.
    fun savedKey(kind: String) = "saved:me:$kind"

    fun savedTimeline(kind: String): Timeline = timelines[savedKey(kind)] ?: Timeline()

    /**
     * Loads the first page of saved posts of the given kind; skipped while
     * loading, or when already loaded unless `force` is set.
     */
    fun loadSaved(
        kind: String,
        force: Boolean = false,
    ) {
        val key = savedKey(kind)
        val existing = timelines[key] ?: Timeline()
        if (existing.loading) return
        if (existing.loaded && !force) return

        timelines[key] = existing.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val dto = client.timeline(kind, "saved")
                timelines[key] = Timeline(
                    posts = dto.posts.filter { it.saved },
                    hasMore = dto.hasMore,
                    loaded = true,
                )
            } catch (e: Exception) {
                // Marking loaded even on failure means a later loadSaved without force will not
                // retry; only a forced call refetches.
                timelines[key] = (timelines[key] ?: Timeline()).copy(loading = false, error = handle(e), loaded = true)
            }
        }
    }

    // Pages further back, before the `seq` of the last loaded saved post.
    fun loadMoreSaved(
        kind: String,
    ) {
        val key = savedKey(kind)
        val current = timelines[key] ?: return
        // With no posts there is no seq to page before, so paging waits for a first page.
        val before = current.posts.lastOrNull()?.seq ?: return
        if (current.loading || current.loadingMore || !current.hasMore) return

        timelines[key] = current.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                val dto = client.timeline(kind, "saved", before)
                val existing = timelines[key] ?: Timeline()
                val merged = (existing.posts + dto.posts.filter { it.saved })
                    .distinctBy { it.id }
                timelines[key] = existing.copy(
                    posts = merged,
                    loadingMore = false,
                    hasMore = dto.hasMore,
                )
            } catch (e: Exception) {
                timelines[key] = (timelines[key] ?: Timeline()).copy(loadingMore = false)
                notice = handle(e)
            }
        }
    }

    /** Called whenever the signed-in account's own posts should refresh. */
    var onOwnPostsChanged: (() -> Unit)? = null

    /** Posts looked up by id for the feed card; null for a failed lookup. */
    private val cardPosts = mutableMapOf<String, Post?>()

    /** A post by id for the feed card, fetched if it isn't cached yet. A miss
     *  is fetched again next time. */
    suspend fun postById(id: String): Post? {
        cardPosts[id]?.let { return it }
        val post = runCatching { client.refreshPost(id) }.getOrNull()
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
            val fresh = client.timeline("story", "following").posts
            // Your own stories first, each story once.
            val mine = runCatching { client.myStories() }.getOrElse { emptyList() }
            // distinctBy keeps the first occurrence, so a duplicate id keeps the entry from
            // myStories.
            stories = (mine + fresh).distinctBy { it.id }
        } catch (e: Exception) {
            handle(e)
        }
    }

    /** Story authors with their live, unmuted stories, your own marked as such. */
    internal val storyPeople: List<StoryPerson>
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
                        posts.sortedBy { it.at },
                        id == myProfileId,
                    )
                }
                .sortedWith(
                    compareByDescending<StoryPerson> { it.mine }
                        .thenByDescending { person -> person.items.any { !storySeen(it.id) } }
                        .thenByDescending { it.items.last().at }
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

    /**
     * Demo view tracking. Queued ids are sent in batches by one loop — one
     * record request and one count request per flush, then a short pause.
     * [views] fills in as counts come back.
     */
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
                    runCatching { views.putAll(client.seen(toRecord)) }
                        .onFailure { toRecord.forEach { viewsSent.remove("$it:${today()}") } }
                }
                if (toFetch.isNotEmpty()) {
                    runCatching { views.putAll(client.counts(toFetch)) }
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
            val items = client.activity()
            // With no earlier feed, the floor is Long.MAX_VALUE, so only uncached posts resolve.
            // With an earlier newest of 500, an item at 600 re-resolves its cached post.
            val floor = activity?.maxOfOrNull { it.at } ?: Long.MAX_VALUE
            val toResolve = items
                .filter { it.postId !in activityPosts || it.at > floor }
                .map { it.postId }.distinct()
            // A post that fails to resolve is skipped and keeps any cached copy.
            toResolve.forEach { id ->
                runCatching { client.refreshPost(id) }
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
                    if (activityFloor == 0L) activityFloor = floor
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

    /** Stores the newest inbox entry's time as read, per user. */
    fun markActivitySeen() {
        // Returns when activity is null or empty. The mark only moves forward, so an older list
        // cannot lower it.
        val latest = activity?.maxOfOrNull { it.at } ?: return
        if (latest > activitySeen) {
            _activitySeen.value = latest
            // Stored per user under "seen:{userId}". Without an account the mark is kept only in
            // memory.
            account?.let { prefs.edit().putLong("seen:" + it.userId, latest).apply() }
        }
    }

    fun openActivityPost(post: Post, replies: Boolean, show: (String) -> Unit) {
        val key = "single:" + post.id + ":" + post.kind
        // The key includes the kind, so the same post opened as different kinds gets separate
        // lists. The list has no more pages because it holds exactly one post and never pages.
        timelines[key] = Timeline(listOf(activityPosts[post.id] ?: post), hasMore = false)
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
                    suggestions = client.suggestions(30).filter { it.id != myProfileId }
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
            client.dismissSuggestion(p.id)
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

    fun loadCloseFriends() = viewModelScope.launch {
        if (account == null) return@launch
        try {
            closeFriends = client.closeFriends()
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
                closeFriendCandidates = client.people(query)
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
            people = client.people(query)
        } catch (e: Exception) {
            peopleError = handle(e)
        }
        peopleLoading = false
    }

    fun follow(person: Person) = viewModelScope.launch { followUser(person) }

    /** Add or remove this creator from the server's close-friends list. */
    fun setCloseFriend(p: Person, on: Boolean): Job =
        viewModelScope.launch {
            val previous = closeFriends
            // Update optimistically and keep the old list so a failed call can restore it. Turning
            // on drops any entry with the same id first, so a person appears once, sorted by name.
            closeFriends = if (on) {
                (previous.orEmpty().filterNot { it.id == p.id } + p).sortedBy { it.name }
            } else {
                // A null list stays null when turning off, since there is nothing loaded to edit.
                previous?.filterNot { it.id == p.id }
            }
            try { client.setCloseFriend(p.id, on) }
            catch (e: Exception) {
                closeFriends = previous
                notice = tr("Couldn't update: {0}", handle(e))
            }
        }

    // ── Server-side mutes ──────────────────────────────────────────────────────────
    // Mute changes stay pending locally until the server confirms them; a failed
    // push stays pending and is tried again on the next sync.

    /**
     * Push pending mute changes to the server, then take its list.  The loop is
     * forgiving: an entry the server rejects as missing or bad (404/400) is marked
     * synced, so it does not wedge every other mute behind it.
     */
    private fun syncMutes(): Job =
        viewModelScope.launch {
            // Captured so the result can be discarded if the account switches mid-sync.
            val userId = account?.userId ?: return@launch
            for (id in MutedAccounts.pendingIds()) {
                val person = MutedAccounts.people[id]
                runCatching {
                    if (person == null) client.unmute(id)
                    else client.setMute(id, person.posts, person.stories)
                }.onFailure { e ->
                    if (e is CoreError && (e.status == 404 || e.status == 400)) MutedAccounts.synced(id)
                }.onSuccess { MutedAccounts.synced(id) }
            }
            val server = runCatching { client.mutes() }
            // A failed fetch is reported but leaves the local list as it was.
            server.exceptionOrNull()?.let { handle(it) }
            val mutes = server.getOrNull() ?: return@launch
            // The account may have changed while the list was loading.
            if (account?.userId != userId) return@launch
            MutedAccounts.replaceFromServer(
                mutes.map { MutedPerson(it.person.id, it.person.name, it.posts, it.stories) }
            )
        }

    /** A mute changed on this phone: push it to the server now (see [pushMuteSync]). */
    private fun syncMuteKey(id: String, now: MutedPerson?): Job =
        viewModelScope.launch { pushMuteSync(now, id) }

    /** Push one mute change; a null [now] removes the mute. */
    private fun pushMute(id: String, now: MutedPerson?): Job =
        viewModelScope.launch {
            runCatching {
                if (now == null) client.unmute(id)
                else client.setMute(id, now.posts, now.stories)
            }.onSuccess { MutedAccounts.synced(id) }
        }

    /**
     * Older matching posts for a pinned topic: pages back through the explore
     * timeline (at most three pages), keeps posts whose caption matches the pin,
     * and drops duplicates.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    internal suspend fun pinnedPosts(kind: String, pin: String): List<Post> {
        val found = mutableListOf<Post>()
        var cursor: Long? = null
        for (attempt in 0 until 3) {
            // Only tag pins go to the server as a filter; other pins match on the client against
            // captions.
            val page = client.timeline(kind, "explore", cursor, if (Pins.isTag(pin)) pin else "")
            found += page.posts.filter { Pins.matches(pin, it.caption) }
            // The next page starts from the last post's seq. An empty page ends paging.
            cursor = page.posts.lastOrNull()?.seq
            if (!page.hasMore || cursor == null) break
        }
        // A post seen on more than one page is kept once, as first found.
        return found.distinctBy { it.id }
    }

    // Pinned topics.
    fun pinTopic(kind: String, pin: String): Boolean = FeedPins.pin(kind, pin)

    /** Unpin a topic. If the rail's current scope is that pin, the selection goes
     *  back to the For You filter. */
    fun unpinTopic(kind: String, pin: String) {
        FeedPins.unpin(kind, pin)
        val current = Pins.of(scope(kind))
        if (current != null && Pins.same(current, pin)) {
            chooseScope(kind, "foryou")
        }
        // Drop cached pages for the unpinned topic.
        for (key in timelines.keys.filter { it.startsWith("$kind:${Pins.scope(pin)}:") }) {
            timelines -= key
        }
    }

    /** Captions of every cached post in this rail's timelines. */
    fun recentCaptions(kind: String): List<String> =
        timelines.filterKeys { it.startsWith("$kind:") }
            .values.flatMap { t -> t.posts.map { it.caption } }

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
            val people = runCatching { client.people(query) }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            mentionSuggestions = people.filter { it.username != null && it.id != myProfileId }.take(6)
        }
    }

    // ── @mention autocomplete: search people, my own profile excluded, ──
    // at most 12. A failed search gives nothing.
    suspend fun findToTag(query: String): List<Person> =
        (runCatching { client.people(query) }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList()))
            .filter { it.id != myProfileId }
            .take(12)

    var exploreGrid: List<Post>? by mutableStateOf(null); private set
    var exploreError by mutableStateOf<String?>(null); private set

    // Explore = "For You": a ranked, mixed grid of media posts from the
    // "feed" and "flow" explore timelines (up to two pages each), my own
    // posts excluded. Ranking: ForYou.rank.
    fun loadExplore(force: Boolean = false) {
        if (exploreGrid != null && !force) return
        exploreError = null
        viewModelScope.launch {
            try {
                // My id, to leave my own posts out.
                if (myProfileId == null)
                    // If this fails, the id stays null: own posts are not filtered out, and the
                    // next load tries again.
                    myProfileId = runCatching { client.myProfileId() }.getOrNull()
                val pool = mutableListOf<app.momentum.account.Post>()
                for (tab in listOf("feed", "flow")) {
                    var cursor: Long? = null; var pages = 0
                    do {
                        val batch = client.timeline(tab, "explore", cursor)
                        pool += batch.posts
                        // The next page starts after the last post's seq. An empty batch ends the
                        // loop.
                        cursor = batch.posts.lastOrNull()?.seq
                        pages++
                    } while (batch.hasMore && cursor != null && pages < 2)
                }
                val now = System.currentTimeMillis()
                val ranked = ForYou.rank(
                    pool.filter { it.media.isNotEmpty() && it.authorId != myProfileId },
                    myProfileId, prefsNow(now), now,
                )
                exploreGrid = ranked.map { it.post }
                // Both tabs are cut from the ranked grid, so they keep its order. They are marked
                // ended because they are never paged further.
                timelines["explore:all:feed"] = Timeline(
                    exploreGrid!!.filter { it.kind == "feed" }, hasMore = false)
                timelines["explore:all:flow"] = Timeline(
                    exploreGrid!!.filter { it.kind == "flow" }, hasMore = false)
            } catch (e: Exception) {
                exploreError = handle(e)
            }
            // Failures also leave a non-null grid, so a later call without force does nothing.
            // Only force retries.
            if (exploreGrid == null) exploreGrid = emptyList()
        }
    }

    // Apply `update` to the open draft, if any, and reset its progress.
    fun editDraft(update: (Draft) -> Draft?) {
        // If update returns null, the draft closes. Every edit clears progress, even one that
        // changes nothing.
        draft = draft?.let { cur -> update(cur)?.copy(progress = null) }
    }

    // Close the sheet, unless the draft has progress to keep.
    fun closeDraft() {
        if (draft?.progress == null) draft = null
    }

    // Quick filter: store the look for this photo and drop its upload.
    fun setLook(uri: Uri, look: PhotoLook) = editDraft {
        it.copy(looks = it.looks + (uri to look), uploaded = it.uploaded - uri)
    }

    // Full edits for a photo: they replace its quick look, and its upload
    // is dropped.
    fun setEdits(uri: Uri, edits: PhotoEdits) = editDraft {
        it.copy(
            looks = it.looks - uri,
            edits = it.edits + (uri to edits),
            uploaded = it.uploaded - uri,
        )
    }

    /**
     * Feed drafts append and keep at most 10 distinct items. Other kinds keep only the first new
     * uri.
     */
    fun addMedia(uris: List<Uri>) = editDraft { d ->
        d.copy(media = if (d.kind == "feed") (d.media + uris).distinct().take(10)
            else uris.take(1))
    }

    fun removeMedia(uri: Uri) = editDraft { d ->
        d.copy(media = d.media - uri, edits = d.edits - uri,
            looks = d.looks - uri, uploaded = d.uploaded - uri)
    }

    /**
     * Swaps with the item `by` places away. An unknown uri or an out-of-range target leaves the
     * list as it is, though progress is still cleared.
     */
    fun moveMedia(uri: Uri, by: Int) = editDraft { d ->
        val i = d.media.indexOf(uri); val j = i + by
        if (i >= 0 && j >= 0 && j < d.media.size) d.copy(
            media = d.media.toMutableList().apply { java.util.Collections.swap(this, i, j) }
        ) else d
    }

    /** Receives post actions, such as opening a post's replies. */
    var onPostAction: ((Post, String) -> Unit)? = null

    /** A pending request for a mode to open; null when there is none. */
    var openModeRequest: String? by mutableStateOf(null)

    /** The reply the draft is answering, if any. */
    var replyTarget by mutableStateOf<Reply?>(null)
    /** Answer this reply next: the reply being written goes under [r]. */
    fun stageReply(r: Reply) { replyTarget = r }
    /** Reply branches the reader has opened. */
    val openReplyBranches = mutableStateMapOf<String, Boolean>()
    /** Replies sewn during this visit. */
    val sewn = mutableSetOf<String>()
    /** Whether replies show the latest first. */
    var repliesLatest by mutableStateOf(false)

    /** Stitch up to six photos into one collage and load it as the draft's photo. */
    fun makeCollage(uris: List<Uri>) {
        if (uris.size < 2) { notice = "Choose at least 2 photos for a collage."; return }
        viewModelScope.launch {
            // With no draft, progress, result and error are all dropped.
            draft = draft?.copy(progress = "Making your collage\u2026", error = null)
            try {
                val collage = PhotoEdit.collage(getApplication(), uris.take(6))
                draft = draft?.copy(progress = null, media = listOf(collage))
            } catch (_: Exception) {
                draft = draft?.copy(progress = null, error = "That collage couldn't be made. Try other photos.")
            }
        }
    }

    fun publish() {
        val current = draft ?: return
        // Progress means a collage is still being made, so publishing waits.
        if (current.progress != null) return
        publish(current)
    }

    // MARK: - Attachments -----------------------------------------------------------

    /** Read a photo or video into upload-ready bytes paired with its MIME type, shrinking photos to fit. */
    private suspend fun prepare(uri: Uri, kind: String, look: PhotoLook? = null) = withContext(Dispatchers.IO) {
        val resolver = getApplication<Application>().contentResolver
        // A file-scheme video is read straight from disk: for "flow" any such file counts, but for
        // "pulse" only a path ending in ".mp4".
        if ((kind == "flow" || kind == "pulse") && uri.scheme == "file" && (kind == "flow" || uri.path?.endsWith(".mp4") == true)) { // local video file — read it as is
            val file = File(requireNotNull(uri.path))
            // The range starts at 1, so an empty file is rejected along with one over 20 MB.
            require(file.length() in 1..(20L * 1024 * 1024)) { "This video is over 20 MB. Choose a shorter clip (up to 60 seconds)." }
            return@withContext file.readBytes() to "video/mp4"
        }
        val mime = if (kind == "pulse") resolver.getType(uri) else null
        if (kind == "flow" || (kind == "pulse" && mime?.startsWith("video/") == true)) {
            require(resolver.getType(uri) == "video/mp4") { if (kind == "flow") "Flow needs an MP4 video." else "Videos need to be MP4." }
            // A missing descriptor gives -1, which fails the size check below.
            val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
            require(size in 1..(20L * 1024 * 1024)) { "This video is over 20 MB. Choose a shorter clip (up to 60 seconds)." }
            return@withContext resolver.openInputStream(uri)!!.use { it.readBytes() } to "video/mp4"
        }
        val source = ImageDecoder.createSource(resolver, uri)
        // Decode capped to 2048px on the long edge.
        val decoded = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val longEdge = max(info.size.width, info.size.height)
            if (longEdge > 2048) {
                // For example, 4032x3024 scales by 2048/4032 to 2048x1536.
                val scale = 2048f / longEdge
                decoder.setTargetSize((info.size.width * scale).toInt(), (info.size.height * scale).toInt())
            }
            // The software allocator keeps the pixels in ordinary memory for the look and
            // compression steps.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // Apply the look before compressing.
        val bitmap = if (look == null || look.isOriginal) decoded else PhotoEdit.render(decoded, look)
        // Qualities tried are 88, 80, 72, 64, 56 and 48, so there are at most six attempts; the
        // loop stops once the JPEG is within 1,900,000 bytes or after the attempt at 48.
        var quality = 88
        var bytes: ByteArray
        do {
            val buffer = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
            bytes = buffer.toByteArray()
            quality -= 8
        } while (bytes.size > 1_900_000 && quality > 40)
        // If even quality 48 is over the limit, the photo is rejected rather than sent.
        require(bytes.size <= 1_900_000) { "This photo is too large to share." }
        bytes to "image/jpeg"
    }

    fun postAction(post: Post, action: String) {
        onPostAction?.invoke(post, action)
    }

    // MARK: - Sew & Weave (replies) -------------------------------------------------

    fun openReplies(post: Post) {
        postAction(post, "open")
        thread = post
        // Clear the previous thread's state first so its replies, branches and target never show
        // under the new post.
        replies = emptyList()
        replyError = null
        repliesLoading = true
        replyTarget = null
        openReplyBranches.clear()
        sewn.clear()
        viewModelScope.launch {
            try {
                replies = client.replies(post.id)
            } catch (e: Exception) {
                replyError = handle(e)
            }
            // Reached after success or failure, so loading always ends.
            repliesLoading = false
        }
    }

    fun closeReplies() {
        thread = null
    }

    /** Decoded images and video frames, kept in memory by id. */
    private val images = PhotosCache()

    /**
     * Post a reply in the open thread, counting it as an interaction with the thread's author,
     * then reload the replies and the post.
     */
    fun sendReply(text: String, clientId: String, onResult: (Boolean) -> Unit) {
        // The thread and reply target are read before the coroutine starts, so a change while the
        // terms check waits doesn't move the reply.
        val root = thread ?: return
        val parentId = replyTarget?.id
        viewModelScope.launch {
            if (!termsOk(action = "reply")) {
                onResult(false)
                return@launch
            }
            try {
                client.reply(root.id, clientId, text.trim(), parentId)
                // These steps run only after the reply call succeeds, so a failed send keeps the
                // reply target for a retry.
                interacted(authorId = root.authorId, weight = 2.0)
                replyTarget = null
                replies = client.replies(root.id)
                replacePost(client.refreshPost(root.id))
                onResult(true)
            } catch (failure: Exception) {
                replyError = handle(failure)
                onResult(false)
            }
        }
    }

    /** A decoded image from memory, or null. */
    fun cachedImage(id: String): ImageBitmap? = images[id]

    /**
     * Fetch and decode an attached image off the main thread, sized for [maxWidthPx], and keep
     * it in memory.
     */
    suspend fun image(path: String, id: String, maxWidthPx: Int): Result<ImageBitmap> {
        images[id]?.let { return Result.success(it) }
        return try {
            // Caps the fetch at 8 MiB.
            val bytes = client.media(path, 8 * 1024 * 1024)
            val bitmap = withContext(Dispatchers.Default) { decodeThumbnail(bytes, maxWidthPx) }
                ?: return Result.failure(IllegalStateException("This photo couldn't be shown."))
            images.put(id, bitmap)
            Result.success(bitmap)
        } catch (failure: Exception) {
            Result.failure(IllegalStateException(handle(failure)))
        }
    }

    /**
     * A frame from half a second into an attached video, as a still poster image. It is fetched
     * with the session's media headers; the retriever runs off the main thread and a failure
     * yields null rather than an error.
     */
    suspend fun videoFrame(media: Media, maxWidthPx: Int): ImageBitmap? {
        // The prefix keeps frames apart from image ids in the shared cache.
        val key = "frame:${media.id}"
        images[key]?.let { return it }
        val token = token ?: return null
        val bitmap = withContext(Dispatchers.IO) {
            runCatching {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(core.origin + media.url, core.mediaHeaders(token))
                    // 500_000 is microseconds, so half a second. OPTION_CLOSEST_SYNC takes the
                    // nearest sync frame, not the exact one. The box is maxWidthPx wide and 16:9
                    // tall, e.g. 720 gives 1280 in integer math.
                    retriever
                        .getScaledFrameAtTime(
                            500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            maxWidthPx, maxWidthPx * 16 / 9,
                        )
                        ?.asImageBitmap()
                } finally {
                    // Runs even when the fetch throws.
                    retriever.release()
                }
            }.getOrNull()
        } ?: return null
        // Only a real frame is cached, so a null result is tried again next call.
        images.put(key, bitmap)
        return bitmap
    }

    /** Tell the account repository that the session ended. */
    fun sessionEnded(): Job =
        viewModelScope.launch { repository?.sessionEnded() }
}

/**
 * The Pulse threads that share [post]: a Pulse about a post carries its share link, so the
 * link is searched for and only captions that hold it are kept. On failure the threads already
 * shown ([current]) stay, with the error.
 */
private suspend fun fetchThreadsAbout(post: Post, vm: SocialViewModel, current: Timeline) {
    val link = ShareLink.post(post.id)
    vm.threadsAbout[post.id] = try {
        val page = vm.client.timeline("pulse", "explore", query = link)
        Timeline(posts = page.posts.filter { link in it.caption }, loaded = true)
    } catch (e: Exception) {
        current.copy(loading = false, error = vm.handle(e), loaded = true)
    }
}
