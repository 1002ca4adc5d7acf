/*
 * Holds the Compose state for the streaming screens and routes every action through a per-user
 * client that bind creates; until a client exists, actions return without doing anything. load
 * fetches the home data and then requests each poster, which is cached on disk and decoded into
 * the posters map. play builds an authenticated ExoPlayer, reports progress every 10 s and rolls
 * into the next episode when one ends. closePlayer saves the final position and reloads home so
 * resume points stay current. Plan changes (Premium toggle, ticket photo) and cinema bookings each
 * apply the returned plan and then force a reload of home.
 */
package app.momentum.spaces

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.momentum.account.Booking
import app.momentum.account.Cinemas
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.Sponsor
import app.momentum.account.StreamHome
import app.momentum.account.StreamPlan
import app.momentum.account.StreamTitle
import app.momentum.account.StreamingClient
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/// Streaming: the catalogue, the Base and Premium plans, ticket photos and
/// cinema bookings.
class StreamingViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Null means streaming is unavailable; the methods that begin with `api ?: return` then do
     * nothing.
     */
    private var api: StreamingClient? = null
    var player: ExoPlayer? = null
        private set
    private var progressJob: Job? = null
    /**
     * Compared in bind so that binding the same user again keeps the client, posters and player.
     */
    private var userId = ""

    var on by mutableStateOf(false)

    var home by mutableStateOf<StreamHome?>(null)
        private set
    /**
     * True only while the first home load runs; premium, ticket and book use busy instead.
     */
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    /// Poster art by id, decoded from the fetched file.
    val posters = mutableStateMapOf<String, ImageBitmap>()

    /// The title whose page is open, if any.
    var openTitle by mutableStateOf<String?>(null)
    /// The plan sheet: Base vs Premium.
    var plansOpen by mutableStateOf(false)
    /// The cinemas sheet.
    var cinemasOpen by mutableStateOf(false)
    /// The media id currently playing, if any.
    var playingId by mutableStateOf<String?>(null)
        private set
    /// Cinema info, loaded when the cinemas sheet opens.
    var cinemas by mutableStateOf<Cinemas?>(null)
        private set
    var showId by mutableStateOf<String?>(null)
    var seats by mutableStateOf(setOf<String>())
    var useTreat by mutableStateOf(false)
    var booked by mutableStateOf<Booking?>(null)
    var bookings by mutableStateOf<List<Booking>>(emptyList())
        private set

    /// The film the cinemas sheet was opened for, or `null` for all.
    var filmFilter by mutableStateOf<String?>(null)

    val available get() = api != null
    val plan get() = home?.plan

    fun bind(userId: String, token: () -> String) {
        // If no client exists, binding the same user runs the full reset again.
        if (this.userId == userId && api != null) return
        this.userId = userId
        // No base address: the client stays off.
        val base = "".takeIf { it.isNotBlank() && Edition.demos }
        api = base?.let { StreamingClient(CoreClient(it, "spaces"), token) }
        // Clears the previous user's home, posters and playback before anything new loads.
        home = null
        posters.clear()
        closePlayer()
        on = false
    }

    private fun message(e: Throwable) = when (e) {
        is CoreError -> e.message ?: "Streaming couldn't be reached. Try again."
        else -> "Streaming couldn't be reached. Try again."
    }

    fun load(force: Boolean = false) {
        val api = api ?: return
        if (home != null && !force) return
        // A forced reload keeps the current home on screen without a spinner, because loading is
        // set only when home is null.
        loading = home == null
        error = null
        viewModelScope.launch {
            // Requests art for every title and each of its episodes; poster skips ids that are
            // already decoded.
            runCatching { api.home() }
                .onSuccess { h ->
                    home = h
                    h.titles.forEach { title ->
                        poster(title.id)
                        title.episodes.forEach { poster(it.id) }
                    }
                }
                .onFailure { error = message(it) }
            loading = false
        }
    }

    /**
     * Recomputed on each access, and mkdirs runs every time so the folder exists before a poster
     * is written.
     */
    private val cache get() = File(getApplication<Application>().cacheDir, "streaming").apply { mkdirs() }

    /// Fetch + decode one poster once (cached on disk too).
    fun poster(id: String) {
        val api = api ?: return
        // Only decoded posters count. A failed fetch or decode stores nothing, so a later call
        // tries again.
        if (posters.containsKey(id)) return
        viewModelScope.launch {
            val file = File(cache, "$id.jpg")
            val bitmap = runCatching {
                // The disk file outlives the view model, so the network is used only when the file
                // is missing.
                if (!file.exists()) api.poster(id, file)
                // Decoding a full poster is real work: off the main thread.
                withContext(Dispatchers.IO) {
                    BitmapFactory.decodeFile(file.path)?.asImageBitmap()
                }
            }.getOrNull()
            if (bitmap != null) posters[id] = bitmap
        }
    }

    suspend fun ad(): Sponsor? = runCatching { api?.ad() }.getOrNull()

    /// Start playback. Resumes at the saved position for this media unless
    /// an explicit offset is given.
    fun play(mediaId: String, from: Long = home?.resume?.find { it.id == mediaId }?.position ?: 0) {
        val api = api ?: return
        closePlayer()
        // The auth headers go on every request; no cross-protocol redirects.
        val headers = runCatching { api.headers() }.getOrElse { return }
        val factory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(false)
            .setDefaultRequestProperties(headers)
        val exo = ExoPlayer.Builder(getApplication())
            .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
            .build()
        exo.setMediaItem(MediaItem.fromUri(api.mediaUrl(mediaId)))
        exo.playWhenReady = true
        exo.prepare()
        // A position of 0 or less leaves playback at the start.
        if (from > 0) exo.seekTo(from)
        player = exo
        playingId = mediaId
        // Report progress every 10 s while it plays (quietly, best effort).
        progressJob = viewModelScope.launch {
            while (isActive) {
                delay(10_000)
                // Duration is negative until the media length is known, so nothing is reported
                // before then.
                if (exo.isPlaying && exo.duration > 0) {
                    runCatching { api.progress(mediaId, exo.currentPosition, exo.duration) }
                }
            }
        }
        // Autoplay: when an episode ends, roll into the next one of the
        // same title.
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state != Player.STATE_ENDED) return
                val title = title(mediaId) ?: return
                // With episodes [a, b, c], ending b plays c, and ending c finds nothing at index
                // 3. An id that isn't an episode gives -1, so playback stops.
                val next = title.episodes.indexOfFirst { it.id == mediaId }
                    .let { i -> if (i >= 0) title.episodes.getOrNull(i + 1) else null } ?: return
                notice = "Next: episode ${next.n}, ${next.title}"
                // The new play call runs closePlayer, which saves this episode's final position
                // and releases the ended player.
                play(next.id, from = 0)
            }
        })
    }

    fun closePlayer() {
        val exo = player
        val id = playingId
        val api = api
        // Position and duration are read now because the launched save runs after the player is
        // released below.
        if (exo != null && id != null && api != null && exo.duration > 0) {
            val pos = exo.currentPosition
            val dur = exo.duration
            viewModelScope.launch {
                runCatching { api.progress(id, pos, dur) }
                // Runs whether or not the save succeeded.
                load(force = true) // refresh the resume positions
            }
        }
        progressJob?.cancel()
        progressJob = null
        exo?.release()
        player = null
        playingId = null
    }

    /**
     * Releases the player without a final progress save; the progress loop ends when
     * viewModelScope is cancelled.
     */
    override fun onCleared() {
        player?.release()
        player = null
    }

    /**
     * Matches either a title id or the id of one of its episodes, so an episode resolves to its
     * series.
     */
    fun title(id: String): StreamTitle? = home?.titles?.firstOrNull { t ->
        t.id == id || t.episodes.any { it.id == id }
    }

    private fun applyPlan(plan: StreamPlan) {
        // With no home loaded the plan is dropped, and the forced reloads that follow bring it in.
        home = home?.copy(plan = plan)
    }

    // -- Premium (a no-payment demo) -----------------------------------------

    fun premium(on: Boolean) {
        val api = api ?: return
        busy = true
        error = null
        viewModelScope.launch {
            runCatching { api.premium(on) }
                .onSuccess {
                    applyPlan(it)
                    notice = if (on) "Premium is on (demo, no payment): no ads anywhere." else "You're back on Base."
                    load(force = true) // plan changed: reload the home
                }
                .onFailure { error = message(it) }
            busy = false
        }
    }

    /// Send a photo of a ticket; the service answers with the new plan and
    /// a message to show.
    fun ticket(uri: Uri) {
        val api = api ?: return
        val app = getApplication<Application>()
        busy = true
        error = null
        viewModelScope.launch {
            runCatching {
                val jpeg = withContext(Dispatchers.IO) {
                    // Cap the photo at 1600 px before it crosses the wire.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    app.contentResolver.openInputStream(uri)?.use {
                        BitmapFactory.decodeStream(it, null, opts)
                    }
                    // A stream that couldn't be opened leaves the bounds unset, and bytes that
                    // aren't an image give -1, so both end here.
                    if (opts.outWidth <= 0) throw CoreError(415, "That isn't a photo.")
                    var sample = 1
                    // Example: a 4000×3000 photo gives 4000 > 1600, 2000 > 1600, then 1000, so
                    // sample is 4 and the decoded image is about 1000×750.
                    while (maxOf(opts.outWidth, opts.outHeight) / sample > 1600) sample *= 2
                    val bmp = app.contentResolver.openInputStream(uri)?.use {
                        BitmapFactory.decodeStream(it, null,
                            BitmapFactory.Options().apply { inSampleSize = sample })
                    } ?: throw CoreError(415, "That isn't a photo.")
                    val out = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    // The pixels are no longer needed once the JPEG bytes exist.
                    bmp.recycle()
                    out.toByteArray()
                }
                // Returns the new plan and a message, which are destructured below.
                api.ticket(jpeg, "image/jpeg")
            }.onSuccess { (plan, message) ->
                applyPlan(plan)
                notice = message
                load(force = true)
            }.onFailure { error = message(it) }
            busy = false
        }
    }

    // -- movie booking ---------------------------------------------------------

    fun openCinemas(filmId: String? = null) {
        val api = api ?: return
        // Each opening starts a fresh booking: no show, seats, treat or previous confirmation.
        cinemasOpen = true
        booked = null
        seats = emptySet()
        showId = null
        useTreat = false
        error = null
        filmFilter = filmId
        viewModelScope.launch {
            // The two fetches run one after the other, and a failure in either leaves both lists
            // as they were.
            runCatching { api.cinemas() to api.bookings() }
                .onSuccess { (c, b) ->
                    cinemas = c
                    bookings = b
                }
                .onFailure { error = message(it) }
        }
    }

    fun toggleSeat(seat: String) {
        // Tapping a chosen seat frees it. A ninth seat is refused with a notice and the set stays
        // unchanged.
        seats = if (seat in seats) seats - seat
                else if (seats.size < 8) seats + seat
                else seats.also { notice = "Up to 8 seats at a time." }
    }

    fun book() {
        val api = api ?: return
        val show = showId ?: return
        if (seats.isEmpty()) {
            error = "Choose your seats."
            return
        }
        busy = true
        error = null
        viewModelScope.launch {
            runCatching {
                // Seats in row order, then by number within the row.
                val orderedSeats = seats.sortedWith(compareBy({ it.take(1) }, { it.drop(1).toInt() }))
                api.book(show, orderedSeats, useTreat)
            }
                .onSuccess { (booking, plan, message) ->
                    booked = booking
                    applyPlan(plan)
                    notice = message
                    seats = emptySet()
                    // Failed refreshes are ignored, and the confirmed booking stays shown.
                    runCatching {
                        cinemas = api.cinemas()
                        bookings = api.bookings()
                    }
                    load(force = true)
                }
                .onFailure {
                    error = message(it)
                    // Reloads seat availability so seats taken in the meantime show up before the
                    // user tries again.
                    runCatching { cinemas = api.cinemas() } // refresh the seat map
                }
            busy = false
        }
    }
}
