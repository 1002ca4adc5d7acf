package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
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
import app.momentum.account.CoreError
import app.momentum.account.Highlight
import app.momentum.account.InboxClient
import app.momentum.account.Post
import app.momentum.account.Profile
import app.momentum.account.ProfileCard
import app.momentum.account.ProfileClient
import app.momentum.account.TagRequest
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The logged in account's profiles, your own page and anyone you open.
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var repository: AccountRepository? = null
    var coreClient: CoreClient? = null
        private set
    private var account: Account? = null
    internal lateinit var client: ProfileClient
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

    internal fun notice(text: String) { social.notice = text }
    internal suspend fun handle(e: Throwable): String = social.handle(e)
    /**
     * Unknown ids get a fresh empty state that is not stored in states.
     */
    fun state(id: String): ProfileState = states[id] ?: ProfileState()

    // Keep a freshly loaded profile, resolving the app-unique display id
    // for someone else's public profile, your own is the account's own.
    internal fun store(p: Profile) {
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

    var archive by mutableStateOf<List<Post>?>(null)
        private set

    var tags by mutableStateOf<List<TagItem>?>(null)
        internal set

    private val tagPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("profile_tags", Context.MODE_PRIVATE)
    }

    var tagsFrom by mutableStateOf("everyone")
        private set

    var tagsManual by mutableStateOf(true)
        private set

    /** Fetches a profile into [states]. Skipped while it's loading or already cached, unless [force]d. */
    fun load(id: String, force: Boolean = false) {
        val current = state(id)
        // Returns early while a fetch is in flight, even when forced, so one id never has two
        // concurrent loads; a cached profile is refetched only with force.
        if (current.loading || (current.profile != null && !force)) return
        // Marks loading before launching, so a second call made before the fetch starts returns
        // early at the guard above.
        states[id] = current.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val user = client.get(id)
                store(user)
            } catch (e: Exception) {
                // Reads the state again rather than reusing current, since it may have changed
                // while the fetch was suspended.
                val s = state(id)
                // A 404 gets a fixed message; every other failure is worded by handle.
                val message = if (e is CoreError && e.status == 404) "This profile isn't available."
                              else handle(e)
                states[id] = s.copy(loading = false, error = message)
            }
        }
    }

    /** Pushes a profile onto [stack] and reloads it, unless it's already on top. */
    fun open(id: String) {
        viewing = null
        // Reopening the top profile neither pushes a duplicate nor reloads it.
        if (stack.lastOrNull() == id) return // already on top
        stack.add(id)
        load(id, force = true)
    }

    /**
     * Returns a profile from the cache, else a fresh fetch, or null if it can't be loaded. Unlike [open] this
     * presents nothing and leaves the navigation stack alone.
     */
    suspend fun peek(id: String): Profile? {
        // A cached profile is returned as is, without refetching.
        state(id).profile?.let { return it }
        val fetched = try {
            client.get(id)
        } catch (_: Throwable) {
            null
        }
        // Only a successful fetch is cached; a failure leaves states untouched and returns null.
        return fetched?.also { store(it) }
    }

    /** Dismisses the page; with nothing left on [stack], reopens the chat it was opened from. */
    fun closeViewing() {
        viewing = null
        // returnTo is cleared once used, so the chat reopens only once.
        if (stack.isEmpty()) returnTo?.let { reopenChat = it; returnTo = null }
    }

    /** Pops the top profile; once [stack] is empty, reopens the chat the page was opened from. */
    fun back() {
        // The guard keeps back() from throwing on an empty stack.
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
        if (stack.isEmpty()) returnTo?.let { reopenChat = it; returnTo = null }
    }

    /** Resolves a Momentum ID and opens that person's profile; on failure tells the user and steps back. */
    fun openByMomentumId(momentumId: String): Job =
        viewModelScope.launch {
            try {
                val contact = inboxClient.resolve(momentumId)
                val profileId = contact.profileId
                if (profileId == null) {
                    notice("${contact.name} has no public profile yet.")
                    // Steps off the top profile; if that empties the stack, the originating chat
                    // reopens.
                    back()
                } else if (profileId != stack.lastOrNull()) {
                    open(profileId)
                } else {
                    // Already on top: only forget the chat to return to.
                    returnTo = null
                }
            } catch (t: Exception) {
                // IllegalArgumentException messages are shown as they are; other failures go
                // through handle.
                val msg = if (t is IllegalArgumentException) t.message ?: "Couldn't open the profile."
                          else handle(t)
                notice(msg)
                back()
            }
        }

    /** Follows someone and caches the profile the server returns. */
    fun follow(p: Profile): Job =
        viewModelScope.launch {
            try {
                store(client.follow(p.id, true))
            } catch (e: Exception) {
                notice("Couldn't follow: ${handle(e)}")
            }
        }

    /** Blocks someone: hides their posts, drops them from [stack] and [states], then tells the user how to undo it. */
    fun block(p: Profile, done: () -> Unit): Job =
        viewModelScope.launch {
            try {
                client.block(p.id, true)
                social.hideAuthor(p.id)
                stack.remove(p.id)
                states.remove(p.id)
                blocked = null
                notice("${p.displayName} is blocked. You can unblock them in Settings › Privacy.")
                // done runs only after the block succeeds.
                done()
            } catch (e: Exception) {
                notice("Couldn't block: ${handle(e)}")
            }
        }

    /** User-initiated content report. */
    fun report(p: Profile, reason: String): Job =
        viewModelScope.launch {
            try {
                client.report(p.id, reason)
                notice("Thanks. The report was sent for review.")
            } catch (e: Exception) {
                notice("Couldn't report: ${handle(e)}")
            }
        }


    /** Open a chat with this account. */
    fun message(p: Profile, inbox: InboxViewModel): Job =
        viewModelScope.launch {
            try {
                returnTo = null
                val contact = inboxClient.resolveProfile(p.id)
                inbox.openContact(contact)
                // The chat shows in the inbox, in place of the profiles.
                stack.clear()
                reopenChat = inbox.open
            } catch (e: Exception) {
                notice("Couldn't open a chat: ${handle(e)}")
            }
        }

    /**
     * Apply edits to the account. [done] runs after a successful save, or at once
     * when nothing changed. Only changed fields are sent.
     */
    fun save(
        p: Profile,
        name: String,
        username: String,
        bio: String,
        website: String,
        showId: Boolean,
        isPrivate: Boolean,
        archive: Boolean,
        done: () -> Unit,
    ) {
        val n = name.trim()
        // A leading "@" is dropped before checking, so "@ann_1" is saved as "ann_1".
        val u = username.trim().removePrefix("@")
        val b = bio.trim()
        val w = website.trim()
        editError =
            when {
                n.length !in 2..60 -> "Your name needs 2 to 60 characters."
                u.isNotEmpty() && !USERNAME.matches(u) ->
                    "Usernames use 3 to 30 letters, numbers or _."
                b.length > 160 -> "Your bio can be up to 160 characters."
                w.isNotEmpty() &&
                    (!w.startsWith("https://") ||
                        w.length !in 12..200 ||
                        w.contains(' ')) -> "Websites start with https://"
                else -> null
            }
        // On invalid input [done] is not called and the message stays in editError.
        if (editError != null) {
            return
        }
        val body = JSONObject()
        if (n != p.displayName) {
            body.put("displayName", n)
        }
        // A blank username is never sent, so leaving the field empty keeps the current username.
        if (u.isNotEmpty() && u != p.username) {
            body.put("username", u)
        }
        if (b != p.bio) {
            body.put("bio", b)
        }
        val websiteChanged = (w.ifEmpty { null }) != p.website
        if (websiteChanged) {
            body.put("website", if (w.isEmpty()) JSONObject.NULL else w)
        }
        if (showId != p.appNumberVisible) {
            body.put("appNumberVisible", showId)
        }
        if (isPrivate != p.`private`) {
            body.put("private", isPrivate)
        }
        if (archive != p.archiveEnabled) {
            body.put("archiveEnabled", archive)
        }
        // With nothing changed there is no request and the saving flag is never set.
        if (body.length() == 0) {
            done()
            return
        }
        saving = true
        viewModelScope.launch {
            try {
                // The profile the server returns is stored rather than the local edits.
                store(client.update(body))
                notice("Profile saved.")
                done()
            } catch (e: Exception) {
                // A 409 is the username-uniqueness conflict.
                editError =
                    if (e is CoreError && e.status == 409) {
                        "That username is taken. Try another."
                    } else {
                        handle(e)
                    }
            }
            // This runs after both success and failure, so saving always ends.
            saving = false
        }
    }

    /**
     * Flip the private-account setting. The change shows at once and [p] is
     * restored if the update fails.
     */
    fun setPrivate(p: Profile, on: Boolean): Job =
        viewModelScope.launch {
            // Shown before the request so the toggle responds at once.
            store(p.copy(`private` = on))
            try {
                store(client.update(JSONObject().put("private", on)))
            } catch (e: Exception) {
                store(p)
                notice("Couldn't update: ${handle(e)}")
            }
        }

    /**
     * Flip hiding like counts. The change shows at once and [p] is restored if
     * the update fails.
     */
    fun setHideLikeCounts(p: Profile, on: Boolean): Job =
        viewModelScope.launch {
            store(p.copy(hideLikeCounts = on))
            try {
                store(client.update(JSONObject().put("hideLikeCounts", on)))
            } catch (e: Exception) {
                store(p)
                notice("Couldn't update: ${handle(e)}")
            }
        }

    /** Toggle a named visibility preference, optimistically. */
    fun setShowId(p: Profile, on: Boolean): Job = viewModelScope.launch {
        // Shows the new value at once. The server's reply replaces it on success.
        store(p.copy(appNumberVisible = on))
        try {
            store(client.update(JSONObject().put("appNumberVisible", on)))
        } catch (e: Exception) {
            // Restores the profile as it was before the toggle.
            store(p)
            notice("Couldn't update: ${handle(e)}")
        }
    }

    /** Upload a profile photo: decode, centre-crop to a square JPEG, upload. */
    fun setPhoto(uri: Uri): Job = viewModelScope.launch {
        photoBusy = true
        try {
            val bytes = withContext(Dispatchers.Default) { square(uri) }
            client.setPhoto(bytes, "image/jpeg")
            load("me", force = true)
            notice("Profile photo updated.")
        } catch (e: Exception) {
            // Decode and read failures mean the chosen image is unusable. Other errors are
            // reported with their message.
            val msg = when (e) {
                is IllegalArgumentException, is IOException ->
                    "That photo couldn't be used. Try another."
                else -> "Couldn't update the photo: ${handle(e)}"
            }
            notice(msg)
        }
        photoBusy = false
    }

    /** Remove the caller's profile photo. */
    fun removePhoto(): Job = viewModelScope.launch {
        photoBusy = true
        try {
            client.removePhoto()
            load("me", force = true)
            notice("Profile photo removed.")
        } catch (e: Exception) {
            notice("Couldn't remove the photo: ${handle(e)}")
        }
        photoBusy = false
    }

    /** Decode [uri], centre-crop to a square and JPEG-encode within the budget. */
    internal fun square(uri: Uri): ByteArray {
        val src = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(getApplication<Application>().contentResolver, uri),
        ) { d, info, _ ->
            val side = minOf(info.size.width, info.size.height)
            // Decode at reduced size when the shorter side exceeds 1280, keeping the aspect ratio.
            // For example, 4000x3000 scales by 1280/3000 and decodes to 1706x1280.
            if (side > 1280) {
                val scale = 1280f / side
                d.setTargetSize(
                    (info.size.width * scale).toInt(),
                    (info.size.height * scale).toInt(),
                )
            }
            // Keeps the pixels in ordinary memory so they can be cropped and re-encoded below.
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        val side = minOf(src.width, src.height)
        // Centre crop on the longer axis. For example, 1706x1280 starts at x = 213 and yields
        // 1280x1280.
        val square = Bitmap.createBitmap(
            src, (src.width - side) / 2, (src.height - side) / 2, side, side,
        )
        val finalSide = if (side > 640) {
            Bitmap.createScaledBitmap(square, 640, 640, true)
        } else {
            square
        }
        var quality = 90
        var bytes: ByteArray
        // Encodes at quality 90, 80, 70 and then 60 at most. The last result is returned even if
        // it is still over 1,900,000 bytes.
        do {
            val out = ByteArrayOutputStream()
            finalSide.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 10
        } while (bytes.size > 1_900_000 && quality > 50)
        return bytes
    }

    /** Load one of an account's connection lists, or the pending requests. */
    fun loadConnections(id: String, kind: String): Job = viewModelScope.launch {
        // Clears any previous list while the new one loads.
        connections = People(loading = true)
        val result = try {
            if (kind == "requests") {
                People(items = client.requests())
            } else {
                val (list, next) = client.connections(id, kind)
                People(items = list, next = next)
            }
        } catch (e: Exception) {
            People(error = handle(e))
        }
        connections = result
    }

    // Loads the next page of connections of the given kind; requests are not paged.
    
    fun moreConnections(id: String, kind: String) = viewModelScope.launch {
        val current = connections
        // A null cursor means the last page is already loaded.
        val next = current.next ?: return@launch
        // Skips while a page is in flight, so repeated calls can't fetch the same cursor twice.
        if (current.loadingMore || kind == "requests") return@launch
        val marked = current.copy(loadingMore = true)
        connections = marked
        val updated = try {
            val (more, cursor) = client.connections(id, kind, next)
            // distinctBy keeps the first copy of each id, so overlap between pages never shows a
            // card twice.
            current.copy(
                items = (current.items + more).distinctBy { it.id },
                next = cursor, loadingMore = false,
            )
        } catch (e: Exception) {
            notice(handle(e))
            // On failure the old cursor is kept, so the next call retries the same page.
            current.copy(loadingMore = false)
        }
        // A list loaded meanwhile replaced the marked one, so this page no longer belongs to it.
        if (connections === marked) connections = updated
    }

    // Accept or decline a pending follow request; on accept they may now see
    // private posts.
    
    fun answer(card: ProfileCard, accept: Boolean) = viewModelScope.launch {
        try {
            client.answerRequest(card.id, accept)
            val c = connections
            connections = c.copy(items = c.items.filter { it.id != card.id })
            // Clamped so a count already at 0 never shows -1 on the badge.
            requestCount = (requestCount - 1).coerceAtLeast(0)
            notice(if (accept) "${card.displayName} can now see your posts."
            else "Request removed.")
            load("me", true)
        } catch (e: Exception) {
            notice("Couldn't update: ${handle(e)}")
        }
    }

    // The pending-request count for the badge on your own profile. Only a
    // private account is asked for its requests; otherwise the count is zero.
    
    fun loadRequestCount() = viewModelScope.launch {
        // A failed fetch falls back to the cached profile; with neither, the count is left as it
        // was.
        val me = runCatching { client.get("me") }.getOrNull()
            ?.also { store(it) }
            ?: state("me").profile
            ?: return@launch
        if (!me.`private`) { requestCount = 0; return@launch }
        // If listing requests fails, the previous count is kept rather than reset to zero.
        requestCount = runCatching { client.requests().size }.getOrElse { requestCount }
    }

    
    fun loadHighlights(id: String) = viewModelScope.launch {
        runCatching { client.highlights(id) }
            .onSuccess { highlights[id] = it }
            .onFailure { cause ->
                // A failure leaves the map untouched and stays silent, except
                // an expired session, which is passed on to handle.
                if (cause is CoreError && cause.unauthorized) handle(cause)
            }
    }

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

    /** Number of loaded tags that are not yet approved. */
    val pendingTags: Int
        get() = tags?.count { !it.tag.approved } ?: 0

    /** Read the saved tag rules of the signed-in account. */
    private fun readTagPrefs() {
        val userId = account?.userId ?: return
        // Keys carry the user id, so each account keeps its own rules; a missing key means
        // "everyone" and manual approval.
        tagsFrom = tagPrefs.getString("from:$userId", "everyone")!!
        tagsManual = tagPrefs.getBoolean("manual:$userId", true)
    }

    /** Save the tag rules of the signed-in account and reload the tags. */
    fun setTagRules(tagsFrom: String = this.tagsFrom, tagsManual: Boolean = this.tagsManual) {
        // An invalid value throws IllegalArgumentException before anything is changed or saved,
        // even with no account signed in.
        require(tagsFrom in setOf("everyone", "following", "none"))
        // With no signed-in account, the rules stay as they are, nothing is saved and tags are not
        // reloaded.
        val userId = account?.userId ?: return
        this.tagsFrom = tagsFrom
        this.tagsManual = tagsManual
        // apply() writes in the background, and the fields above already hold the new values.
        tagPrefs.edit().putString("from:$userId", tagsFrom).putBoolean("manual:$userId", tagsManual).apply()
        loadTags()
    }

    // The load in flight, which an answer waits for so that the load's older list can't overwrite it.
    private var tagsLoad: Job? = null

    fun loadTags() = viewModelScope.launch {
        // tagsFrom and tagsManual must be read before requests are handled.
        readTagPrefs()
        try {
            val requests = client.myTags()
            // Requests from disallowed taggers are removed; allowed ones are approved
            // automatically unless tags are reviewed manually.
            val followCache = mutableMapOf<String, Boolean>()
            suspend fun allowed(by: String) = when (tagsFrom) {
                "none" -> false
                "following" -> followCache.getOrPut(by) {
                    // A failed lookup counts as not following, so that tagger's request is
                    // removed; followCache makes one lookup per tagger per load.
                    runCatching { client.get(by).following }.getOrDefault(false)
                }
                else -> true
            }
            val handled = requests.mapNotNull { t ->
                if (t.approved) return@mapNotNull t
                if (allowed(t.byId)) {
                    if (!tagsManual) {
                        val answered = runCatching { client.answerTag(t.id, true) }
                        // A failed approval leaves the request unapproved, so the next load tries
                        // again.
                        return@mapNotNull if (answered.isSuccess) t.copy(approved = true) else t
                    }
                } else {
                    // The request is dropped from the list even if removal fails.
                    runCatching { client.removeTag(t.id) }
                    return@mapNotNull null
                }
                t
            }
            val cached = (tags ?: emptyList()).associateBy { it.tag.id }
            // Only the last 40 handled requests are shown, in reverse order; an already-built item
            // keeps its post and name, and only its tag is replaced.
            tags = handled.takeLast(40).reversed().map { t ->
                cached[t.id]?.copy(tag = t) ?: run {
                    val post: Post? = runCatching { client.tagPost(t.id) }.getOrNull()
                    // The name only comes from the post when the tagger wrote it.
                    val taggerName = post?.takeIf { it.authorId == t.byId }?.name
                        ?: states[t.byId]?.profile?.displayName
                        ?: runCatching {
                            client.get(t.byId).also { store(it) }.displayName
                        }.getOrDefault("Momentum member")
                    TagItem(t, post, taggerName)
                }
            }
        } catch (e: Exception) {
            // Earlier tags stay on failure; tags only becomes empty when it was still null.
            if (tags == null) tags = emptyList()
            if (e is CoreError && e.unauthorized) handle(e)
        }
    }.also { tagsLoad = it }

    // A tag request to answer, with the tagged post (if any) and who tagged.
    public data class TagItem(
        val tag: TagRequest,
        val post: Post?,
        val by: String,
    )

    /** Approve or reject a tag request. */
    public fun answerTag(
        item: TagItem,
        approve: Boolean,
    ): Job =
        viewModelScope.launch { tagsLoad?.join(); answerTagUpdate(approve, item) }

    /** Approve a pending tag, showing the post on your Tagged tab. */
    fun approveTag(item: TagItem): Job = answerTag(item, true)

    /** Remove a pending tag. */
    fun removeTag(item: TagItem): Job = answerTag(item, false)

    /** Ask for an approved tag to come off your profile: the tag is removed. */
    fun requestTag(item: TagItem): Job = answerTag(item, false)

    /** Open someone by handle: the handle resolves to a profile first and then goes through
     *  `open` like anyone else. A handle with no profile says so. */
    public fun openUsername(username: String): Job =
        viewModelScope.launch {
            try {
                val profile = client.byUsername(username)
                if (profile == null) {
                    notice("@$username isn't on Momentum.")
                    return@launch
                }
                store(profile)
                open(id = profile.id)
            } catch (e: Exception) {
                notice("Couldn't open @$username: ${handle(e)}")
            }
        }

    /** Open a hashtag view, unless the same tag (ignoring case) is already on top. */
    public fun openHashtag(tag: String) {
        // Cleared even when the push below is skipped.
        viewing = null
        val entry = "#$tag"
        // An empty stack gives null, which never equals the entry, so the tag is pushed. Only the
        // top is compared, so the same tag deeper in the stack is pushed again.
        if (stack.lastOrNull().equals(entry, true)) return
        stack.add(entry)
    }

    /** Fetch your block list. */
    public fun loadBlocked(): Job =
        viewModelScope.launch {
            // On failure the previous list is kept and only the error is set.
            blockedError = null
            try {
                blocked = client.blocked()
            } catch (e: Exception) {
                blockedError = handle(e)
            }
        }

    /** Unblock someone and strike them off the list they were just shown on. */
    public fun unblock(b: BlockedPerson): Job =
        viewModelScope.launch {
            try {
                client.block(b.id, false)
                // Filtered only after the server call returns; a list that was never loaded stays
                // null.
                blocked = blocked?.filterNot { it.id == b.id }
                notice("${b.name} is unblocked.")
            } catch (e: Exception) {
                notice("Couldn't unblock: ${handle(e)}")
            }
        }

    companion object {
        private val USERNAME = Regex("^[a-zA-Z0-9_]{3,30}$")
        /**
         * Used with matches(), so the whole string must fit, e.g. "VNW-1234-AB-5678".
         */
        private val VNW = Regex("VNW-[0-9]{4}-[A-Z]{2}-([0-9]{4}|FE-[A-Z0-9]{1,24}-[0-9]{4})")
    }
}

/** One connections list (followers, following or requests): the cards so far, the cursor of the next page, and its state. */
data class People(
    val items: List<ProfileCard> = emptyList(),
    val next: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
)
