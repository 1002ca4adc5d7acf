/*
 * Holds the watch screens' state for one signed-in account: feed pages, the playing video and its
 * comments, an upload draft and player settings, all as Compose state. `bind` must run before any
 * network call, since it creates the lateinit `client`; switching to another user clears the
 * per-account caches and releases the long-form player. Feed pages are stored in `lists` under
 * keys from `key`, filled by `load`, and patched in place by `replace` when likes, saves or
 * subscriptions change optimistically. `longPlayer` builds an ExoPlayer lazily for the playing
 * non-short video, and `releaseLong` stores its position per user before release. A loop started
 * in `init` checks the sleep timer every second.
 */
package app.momentum.spaces

import android.app.Application
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.WatchClient
import app.momentum.account.WatchComment
import app.momentum.account.WatchVideo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Watch feed, player and settings state. */
class WatchViewModel(application: Application) : AndroidViewModel(application) {
    private var repository: AccountRepository? = null
    private var account: Account? = null
    lateinit var client: WatchClient; private set
    fun bind(repository: AccountRepository, signedIn: Account) {
        this.repository = repository
        // Rebinding the same user keeps lists, caches and the player, and only refreshes the
        // repository reference above.
        val same = account?.userId == signedIn.userId
        if (same) return
        // Settings come from one device-wide store, so every account sees the same values.
        loadSettings()
        // Releasing first stores the previous user's resume position under their own key, since
        // account has not changed yet.
        releaseLong()
        account = signedIn
        // The token is passed as a lambda over the bound repository rather than as a fixed string.
        client = WatchClient(CoreClient(BuildConfig.WATCH_ORIGIN), { repository.token })
        // Clears per-account state so the previous user's feeds, card videos and thumbnails are
        // not shown to the new one.
        lists.clear(); cardVideos.clear(); thumbs.evictAll(); playing = null; minimized = false; upload = null
    }
    val token: String? get() = repository?.token

    /**
     * Feed pages keyed by the strings `key` builds, such as "home:any:All".
     */
    val lists = mutableStateMapOf<String, WatchList>()
    /** Home feed category; other scopes always use All. */
    var category by mutableStateOf("All")
    /** The last-selected Library pane. */
    var libraryTab by mutableStateOf("saved")
    var playing by mutableStateOf<WatchVideo?>(null); private set
    var comments by mutableStateOf<List<WatchComment>>(emptyList()); private set
    var upload by mutableStateOf<WatchUploadDraft?>(null); internal set
    var notice by mutableStateOf<String?>(null)
    private val thumbs = ThumbCache()

    var minimized by mutableStateOf(false)
    /**
     * `longExo` and `longId` are set and cleared together; `longId` names the video `longExo` was
     * built for.
     */
    private var longExo: ExoPlayer? = null
    private var longId: String? = null
    var fullscreen by mutableStateOf(false)
    /** Mute state for autoplaying previews. */
    var previewMuted by mutableStateOf(true)
    /**
     * Recognised values in `previewsOn` are "always", "wifi" and "off".
     */
    var previews by mutableStateOf("always"); private set
    var autoplay by mutableStateOf(true); private set
    var dataSaver by mutableStateOf(false); private set
    var skipSeconds by mutableStateOf(10); private set
    var resume by mutableStateOf(true); private set
    var speed by mutableStateOf(1f)
    /** Updated from the long-form player's video size callbacks. */
    var longSize by mutableStateOf(VideoSize.UNKNOWN); private set
    /**
     * Starts true and stays so until the player's listener reports a state other than buffering.
     */
    var longBuffering by mutableStateOf(true); private set
    var longFailed by mutableStateOf(false); private set
    var loop by mutableStateOf(false)
    var sleepAt by mutableStateOf<Long?>(null)
    var sleepAtEnd by mutableStateOf(false)
    var maxHeight by mutableStateOf<Int?>(null)
    /**
     * Mode 0 is a private preferences file for this app.
     */
    private val settingsPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("momentum.watch.settings", 0)
    }

    /** Settings persist on-device; resume positions live in a separate store. */
    fun loadSettings() = with(settingsPrefs) {
        previews = getString("previews", "always") ?: "always"
        autoplay = getBoolean("autoplay", true)
        dataSaver = getBoolean("dataSaver", false)
        skipSeconds = getInt("skip", 10)
        resume = getBoolean("resume", true)
        speed = getFloat("speed", 1f)
    }
    fun choosePreviews(v: String) { previews = v; with(settingsPrefs) { edit().putString("previews", v).apply() } }
    fun chooseAutoplay(v: Boolean) { autoplay = v; with(settingsPrefs) { edit().putBoolean("autoplay", v).apply() } }
    fun chooseDataSaver(v: Boolean) { dataSaver = v; with(settingsPrefs) { edit().putBoolean("dataSaver", v).apply() } }
    fun chooseSkip(v: Int) { skipSeconds = v; with(settingsPrefs) { edit().putInt("skip", v).apply() } }
    fun chooseResume(v: Boolean) {
        resume = v; with(settingsPrefs) { edit().putBoolean("resume", v).apply() }
        // Turning resume off wipes the whole resume store, including positions saved for other
        // accounts.
        if (!v) resumePrefs.edit().clear().apply()
    }
    /**
     * Applies the new speed to a live player immediately, as well as to players built later.
     */
    fun chooseSpeed(v: Float) { speed = v; longExo?.setPlaybackSpeed(v); with(settingsPrefs) { edit().putFloat("speed", v).apply() } }
    fun unmetered(): Boolean {
        val connectivity = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        // If the service is missing or the call throws, the network counts as unmetered.
        return runCatching { !connectivity!!.isActiveNetworkMetered }.getOrDefault(true)
    }
    /**
     * With previews "wifi" on a metered network the result is false; with previews "always" and
     * data saver on, a metered network also gives false.
     */
    fun previewsOn() = previews != "off" && (previews != "wifi" || unmetered()) && (!dataSaver || unmetered())
    private val resumePrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("momentum.watch.resume", 0)
    }

    /**
     * Releasing here stores the resume position when the ViewModel goes away.
     */
    override fun onCleared() = releaseLong()

    /**
     * Positions are kept per user, for example "u1:abc"; before any bind the prefix reads "null".
     */
    private fun resumeKey(id: String) = "${account?.userId}:$id"
    fun resumeAt(id: String) = resumePrefs.getLong(resumeKey(id), 0L)
    fun savePosition(id: String, positionMs: Long, durationMs: Long) {
        val edit = resumePrefs.edit(); val key = resumeKey(id)
        // With a duration of 600000 ms, position 5000 is removed (under ten seconds), 300000 is
        // stored, and 580000 is removed because it passes 570000, so nearly finished videos start
        // over. An unknown or negative duration also removes the key.
        if (resume && positionMs > 10_000 && durationMs > 0 && positionMs < durationMs * 0.95)
            edit.putLong(key, positionMs)
        else edit.remove(key)
        edit.apply()
    }
    /**
     * Full videos fetched by `videoById`, keyed by video id.
     */
    private val cardVideos = mutableMapOf<String, WatchVideo?>()

    /** Pair(videoId, start millis) requested before the player exists. */
    private var startFrom: Pair<String, Long>? = null
    var shortStart by mutableStateOf<String?>(null)

    /** Full video for an id; the result, also a failed one, is cached. */
    suspend fun videoById(id: String): WatchVideo? {
        cardVideos[id]?.let { return it }
        // Any failure of the request becomes null.
        val video = runCatching { client.video(id) }.getOrNull()
        cardVideos[id] = video
        return video
    }

    internal suspend fun handle(error: Throwable): String {
        // An unauthorized reply ends the session and yields a fixed message instead of the
        // server's.
        if ((error as? CoreError)?.unauthorized == true) { repository?.sessionEnded(); return "You're signed out." }
        return (error as? CoreError)?.message ?: error.message ?: "Watch sent an unexpected reply."
    }

    /**
     * `key("home", "short")` with category "Music" gives "home:short:Music", while `key("library",
     * null)` gives "library:any:All".
     */
    fun key(scope: String, kind: String?) = "$scope:${kind ?: "any"}:${if (scope == "home") category else "All"}"
    /**
     * A missing entry yields an empty WatchList without storing it.
     */
    fun list(scope: String, kind: String?) = lists[key(scope, kind)] ?: WatchList()

    fun load(scope: String, kind: String?, force: Boolean = false) {
        val k = key(scope, kind); val current = lists[k] ?: WatchList()
        // Because && binds tighter, an in-flight request always blocks, while an existing page
        // blocks only when `force` is false.
        if (current.loading || current.page != null && !force) return
        // The existing page stays visible while the reload runs.
        lists[k] = current.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val page = client.videos(scope, kind, if (scope == "home") category else "All")
                // The key was fixed at call time, so the result lands under the category that was
                // active when `load` began.
                lists[k] = WatchList(page = page)
            } catch (error: Exception) {
                // Re-reads the entry, since other calls may have changed it while the request ran.
                val latest = lists[k] ?: WatchList()
                lists[k] = latest.copy(loading = false, error = handle(error))
            }
        }
    }

    private fun replace(video: WatchVideo) {
        // Iterates a snapshot because the loop writes back into `lists`.
        lists.toMap().forEach { (key, value) ->
            val page = value.page ?: return@forEach
            if (page.videos.none { it.id == video.id }) return@forEach
            lists[key] = value.copy(page = page.copy(videos = page.videos.map { if (it.id == video.id) video else it }))
        }
        if (playing?.id == video.id) playing = video
    }

    fun play(v: WatchVideo, from: Long? = null) {
        // Stored for `longPlayer`, which uses it once when it builds the player for this id.
        if (from != null && from > 0) startFrom = v.id to from
        minimized = false
        playing = v; comments = emptyList()
        WatchHistory.record("watch", v.id, v.title, v.channel.name)
        viewModelScope.launch {
            // A failed view report does not stop the comments from loading.
            runCatching { client.view(v.id) }
            // Comments are assigned only if this video is still playing when they arrive.
            runCatching { client.comments(v.id).let { if (playing?.id == v.id) comments = it } }.onFailure { handle(it) }
        }
    }

    /**
     * Releases first so the position is saved while `playing` still names the video.
     */
    fun closePlayer() { releaseLong(); playing = null; fullscreen = false; minimized = false }

    /** Heights of the current video tracks, highest first. */
    fun qualities(): List<Int> = longExo?.currentTracks?.groups.orEmpty().filter { it.type == C.TRACK_TYPE_VIDEO }
        .flatMap { group -> (0 until group.length).map { group.getTrackFormat(it).height } }
        .filter { it > 0 }.distinct().sortedDescending()

    fun chooseQuality(h: Int?) { maxHeight = h; longExo?.let(::applyQuality) }
    private fun applyQuality(p: ExoPlayer) {
        // The lowest bitrate is forced only with data saver on and no explicit quality chosen.
        val params = p.trackSelectionParameters.buildUpon().setForceLowestBitrate(dataSaver && maxHeight == null)
        val height = maxHeight
        // A null height removes the size limit; otherwise only height is capped, since the width
        // limit is Int.MAX_VALUE.
        if (height == null || params.setMaxVideoSize(Int.MAX_VALUE, height) == null) {
            params.clearVideoSizeConstraints()
        }
        p.trackSelectionParameters = params.build()
    }

    fun longPlayer(): ExoPlayer? {
        val video = playing ?: return null
        if (video.isShort) return null
        // The same video reuses its player; any other video releases the old one, saving its
        // position, before a new one is built.
        if (longId == video.id) return longExo
        releaseLong()
        // Without a token no player is built and the result is null.
        val bearer = token ?: return null
        val source = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(false)
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $bearer", "X-Momentum-Interface" to "spaces"))
        val player = ExoPlayer.Builder(getApplication<Application>())
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            .build()
        player.setMediaItem(MediaItem.fromUri(BuildConfig.WATCH_ORIGIN + video.mediaPath))
        player.playWhenReady = true
        player.prepare()
        // An explicit start wins over the stored resume position.
        val start = startFrom?.takeIf { it.first == video.id }?.second
            ?: if (resume) resumeAt(video.id) else 0L
        // Loop and end-of-video sleep reset for each new player, and the requested start is
        // consumed.
        loop = false; sleepAtEnd = false; startFrom = null
        if (start > 0) player.seekTo(start)
        player.setPlaybackSpeed(speed)
        // A quality choice does not carry over to the next video.
        maxHeight = null
        applyQuality(player)
        longSize = VideoSize.UNKNOWN; longBuffering = true; longFailed = false
        player.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) { longSize = videoSize }
            override fun onPlaybackStateChanged(playbackState: Int) {
                longBuffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) longFailed = false
            }
            override fun onPlayerError(error: PlaybackException) { longFailed = true; longBuffering = false }
        })
        longExo = player; longId = video.id
        return player
    }

    fun releaseLong() {
        longExo?.let { player ->
            longId?.let { savePosition(it, player.currentPosition, player.duration) }
            player.release()
        }
        longExo = null; longId = null
    }

    fun pauseLong() { longExo?.pause() }

    fun retryLong() {
        val player = longExo ?: return
        longFailed = false; longBuffering = true
        // Preparing again retries the same media item after an error.
        player.prepare(); player.play()
    }

    /** Checks the sleep timer once a second. */
    init { viewModelScope.launch { while (true) { delay(1000); sleepAt?.let { if (SystemClock.elapsedRealtime() >= it) { longExo?.pause(); sleepAt = null; notice = "Sleep timer: paused." } } } } }
    /**
     * Null cancels the timer, 0 means pause at the end of the video with no clock time, and 15
     * sets a deadline 900000 ms from now. Negative values clear both.
     */
    fun chooseSleep(minutes: Int?) { sleepAtEnd = minutes == 0; sleepAt = minutes?.takeIf { it > 0 }?.let { SystemClock.elapsedRealtime() + it * 60_000L } }

    fun recordView(v: WatchVideo) {
        viewModelScope.launch { runCatching { client.view(v.id) } }
    }

    fun toggle(v: WatchVideo, action: String) {
        // Any action other than "like" is treated as save. Liking with liked false and 41 likes
        // shows liked true and 42 likes at once.
        val optimistic = if (action == "like") v.copy(liked = !v.liked, likes = v.likes + if (v.liked) -1 else 1)
        else v.copy(saved = !v.saved)
        replace(optimistic)
        viewModelScope.launch {
            try {
                val updated = if (action == "like") client.like(v.id, optimistic.liked) else client.save(v.id, optimistic.saved)
                // The server's copy replaces the optimistic one; on failure the original video is
                // put back.
                replace(updated)
            } catch (error: Exception) { replace(v); notice = "Couldn't ${if (action == "like") "like" else "save"} that: ${handle(error)}" }
        }
    }

    fun subscribe(v: WatchVideo) {
        val wanted = !v.channel.subscribed
        replace(v.copy(channel = v.channel.copy(
            subscribers = v.channel.subscribers + if (wanted) 1 else -1, subscribed = wanted)))
        viewModelScope.launch {
            try {
                val channel = client.subscribe(v.channel.id, wanted)
                replace(v.copy(channel = channel))
                // Cached subscription feeds are dropped so the next `load` fetches them again.
                lists.keys.filter { it.startsWith("subscriptions") }.forEach { lists.remove(it) }
            } catch (error: Exception) { replace(v); notice = "Couldn't update subscription: ${handle(error)}" }
        }
    }

    /** Reloads the comments after a successful post. */
    fun comment(text: String, done: (Boolean) -> Unit) {
        // With nothing playing, no post is made and `done` is not called.
        val video = playing ?: return
        viewModelScope.launch {
            try {
                // The text is trimmed before posting, and the list is fetched again so the new
                // comment appears.
                client.comment(video.id, text.trim()); comments = client.comments(video.id)
                done(true)
            } catch (error: Exception) { notice = handle(error); done(false) }
        }
    }

    suspend fun thumbnail(v: WatchVideo, maxWidth: Int): ImageBitmap? {
        thumbs.get(v.id)?.let { return it }
        val image = runCatching {
            // The download is capped at 4 MiB; with no token the whole function returns null and
            // nothing is cached. Decoding runs on the Default dispatcher, off the main thread.
            val bytes = client.api.bytes(v.thumbnailPath, token ?: return null, 4 * 1024 * 1024).first
            withContext(Dispatchers.Default) { decodeThumbnail(bytes, maxWidth) }
        }.getOrNull()
        // Only decoded images are cached, so failed thumbnails are requested again next time.
        image?.let { thumbs.put(v.id, it) }; return image
    }

    fun startCreate() { upload = WatchUploadDraft() }
    fun editUpload(f: (WatchUploadDraft) -> WatchUploadDraft) {
        // Each edit clears the previous error, and with no draft open `upload` stays null.
        upload = upload?.let(f)?.copy(error = null)
    }

    /**
     * A draft cannot be closed while its upload is running.
     */
    fun closeUpload() { if (upload?.progress == null) upload = null }

    fun publishUpload() {
        val draft = upload ?: return
        val uri = draft.uri ?: return
        // A publish already in progress ignores further calls.
        if (draft.progress != null) return
        // On failure the progress is reset to null, which lets the user publish again or close the
        // draft.
        viewModelScope.launch { publishUploadBody(draft, uri) }
    }

}
