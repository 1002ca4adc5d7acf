package app.momentum.spaces.reels

import android.app.Application
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.AudioTrack
import app.momentum.account.CoreError
import app.momentum.account.Post
import app.momentum.account.ReelClip
import app.momentum.account.ReelConfig
import app.momentum.account.ReelEdit
import app.momentum.account.ReelMix
import app.momentum.account.ReelSticker
import app.momentum.account.ReelText
import app.momentum.account.ReelTimeline
import app.momentum.account.ReelTrackRef
import app.momentum.account.ReelVoiceOver
import app.momentum.account.ReelsClient
import app.momentum.account.SocialClient
import app.momentum.account.Sounds
import app.momentum.spaces.SocialViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class ReelStudioViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        val STICKERS = listOf("🔥", "😂", "❤️", "🎉", "✨", "👏", "😍", "🙏", "💯", "🎶",
            "📚", "🏏", "🌧️", "☕", "🚀", "😎", "🤝", "🌸", "🪔", "🎓")
        val FONTS = listOf("sans-bold" to "Bold", "sans" to "Clean", "serif" to "Serif",
            "display" to "Heavy", "mono" to "Mono")
        val COLOURS = listOf("#FFFFFF", "#000000", "#FFD54F", "#FF7043", "#4FC3F7", "#81C784", "#F06292")
    }

    private var social: SocialViewModel? = null
    private var reels: ReelsClient? = null
    /**
     * Until bind runs, files land under reels/anon.
     */
    private var accountKey: String = "anon"

    /** Short SHA-256 fingerprint of the account id, so each account keeps its reels in its own folder. */
    private fun key(model: SocialViewModel): String =
        MessageDigest.getInstance("SHA-256")
            .digest((model.accountId ?: "signed-out").toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    fun bind(s: SocialViewModel) {
        // Rebinding the same SocialViewModel is a no-op once a client exists; a different one
        // replaces the client and switches root() to that account's folder.
        if (social === s && reels != null) return
        social = s
        // The token is read through a lambda, so the client sees whatever token the
        // SocialViewModel holds at call time rather than a copy taken at bind.
        reels = ReelsClient(s.core, { s.token })
        // The key is the first 8 digest bytes as 16 hex characters; every signed-out session
        // hashes the same fallback text and so shares one folder.
        accountKey = key(s)
    }

    /**
     * mkdirs runs on every call, so callers never need to create the account folder first.
     */
    internal fun root(): File = File(getApplication<Application>().filesDir, "reels/$accountKey").also { it.mkdirs() }

    // ── State the screen observes ─────────────────────────────────────────────

    var open by mutableStateOf(false); private set

    var screen by mutableStateOf("start"); private set
    var draftId by mutableStateOf<String?>(null); private set

    var edit by mutableStateOf(ReelEdit()); private set
    var caption by mutableStateOf("")
    var visibility by mutableStateOf("public")
    var highQuality by mutableStateOf(false)

    var selected by mutableStateOf(0)
    var playheadMs by mutableStateOf(0L)

    var busy by mutableStateOf<String?>(null); private set
    var progress by mutableStateOf<Float?>(null); private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    var config by mutableStateOf(ReelConfig.LEGACY); private set
    var coreStudio by mutableStateOf(false); private set
    var drafts by mutableStateOf<List<ReelDraftInfo>>(emptyList()); private set

    var revision by mutableStateOf(0); private set

    /** Thumbnail images, keyed by string. */
    val thumbs = mutableStateMapOf<String, ImageBitmap>()

    // ── Audio ─────────────────────────────────────────────────────────────────

    var tracks by mutableStateOf<List<AudioTrack>>(emptyList()); private set
    var moods by mutableStateOf<List<String>>(emptyList()); private set
    var mood by mutableStateOf<String?>(null); private set
    var query by mutableStateOf("")
    var libraryLoading by mutableStateOf(false); private set
    var libraryError by mutableStateOf<String?>(null); private set
    var hasMoreTracks by mutableStateOf(false); private set

    /** The picked track's file in the draft folder, or null if it is not yet on disk. */
    val musicFile: File?
        get() {
            val track = edit.audio.track ?: return null
            // A zero-length file counts as absent, so a half-written download reads as not on
            // disk.
            return dir?.let { File(it, musicName(track)) }?.takeIf { it.exists() && it.length() > 0 }
        }

    // ── Voice ─────────────────────────────────────────────────────────────────

    var recording by mutableStateOf(false); private set
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStarted: Long = 0L
    private var recordAt: Long = 0L

    // ── Undo ──────────────────────────────────────────────────────────────────

    private val history = ArrayDeque<ReelEdit>()
    /**
     * The deque is not Compose state, so this flag must be updated with every history change.
     */
    var canUndo by mutableStateOf(false); private set

    // ── Misc ──────────────────────────────────────────────────────────────────

    val dir: File? get() = draftId?.let { File(root(), it) }
    /**
     * For example, 60 seconds gives 60000 ms.
     */
    val maxMs: Long get() = config.maxSeconds * 1000L

    private var cursor: String? = null
    internal var saveJob: Job? = null
    internal var lastThumbClip: String? = null

    /** Open the studio. */
    fun start(r: ReelStudioRequest) {
        // Without a social model, the key stays "anon".
        social?.let { s ->
            accountKey = key(s)
        }
        open = true; error = null; notice = null; busy = null; progress = null
        viewModelScope.launch {
            // A null client counts as unavailable, which selects the legacy config.
            coreStudio = reels?.available() == true
            val cfg = if (!coreStudio) ReelConfig.LEGACY
            else runCatching { reels!!.config() }.getOrElse { e ->
                // One retry after a short delay before the legacy fallback.
                runCatching {
                    Log.w("ReelStudio", "config", e)
                    delay(800)
                    reels!!.config()
                }.getOrElse { e2 ->
                    Log.w("ReelStudio", "config again", e2)
                    ReelConfig.LEGACY
                }
            }
            config = cfg
            // The refresh is launched and not joined, so the draft list may arrive after the draft
            // below is opened.
            refreshDrafts()
            when {
                r.draftId != null -> openDraft(r.draftId)
                else -> {
                    newDraft()
                    r.soundFromPost?.let { useAudioOf(it) }
                }
            }
        }
    }

    /** Delete files no timeline references — recorded takes you trimmed away, old voice-overs. */
    private fun tidyFiles() {
        val d = dir ?: return
        val keep = edit.clips.map { it.src }.toMutableSet()
        edit.audio.voiceOver?.src?.let { keep += it }
        // Music is kept under its musicName file name, not its own src.
        edit.audio.track?.let { keep += musicName(it) }
        d.listFiles()?.forEach { f ->
            val owned =
                listOf("clip-", "rec-", "voice-", "music-", "sound-").any { f.name.startsWith(it) }
            if (owned && f.name !in keep) f.delete()
        }
    }

    fun close() {
        stopVoiceOver(discard = true)
        // Tidy when you leave, never while editing: an Undo may still need one of those files.
        tidyFiles()
        // Undo history is dropped together with the files it could have restored.
        history.clear(); canUndo = false
        // A studio you opened and left empty is not a draft: don't leave a blank tile.
        when {
            // A voice-over alone is not a reason to keep a draft.
            draftId != null && edit.clips.isEmpty() && edit.audio.track == null ->
                dir?.deleteRecursively()
            else -> save()
        }
        open = false; screen = "start"; draftId = null
        edit = ReelEdit(); caption = ""; thumbs.clear()
    }

    // ── Drafts ────────────────────────────────────────────────────────────

    /**
     * New draft ids are the time in base 36 plus a random suffix, so two made at the same
     * moment are unlikely to share a folder.
     */
    private fun newDraft() {
        // For example, 1,000,000 ms in base 36 is "lfls". The suffix is the first 4 hex characters
        // of a UUID, giving 65,536 choices.
        val id = "d" + System.currentTimeMillis().toString(36) +
            java.util.UUID.randomUUID().toString().take(4)
        java.io.File(root(), id).mkdirs()
        draftId = id; edit = ReelEdit(); caption = ""; visibility = "public"
        selected = 0; playheadMs = 0; screen = "start"; bump()
    }

    /**
     * Rebuild the draft list. The directory walk runs on the IO dispatcher.
     * Returns the launched job.
     */
    fun refreshDrafts(): Job = viewModelScope.launch {
        // Only the folder read runs on IO. The result is set back on the ViewModel scope's
        // dispatcher.
        drafts = withContext(Dispatchers.IO) { readReelDrafts(this@ReelStudioViewModel) }
    }

    // ---- Drafts -----------------------------------------------------------

    /** Open a saved reel: restore its timeline and pick up where the user left off. */
    fun openDraft(id: String): Job = viewModelScope.launch {
        val file = File(root(), id)
        val loaded = withContext(Dispatchers.IO) {
            // A missing or malformed meta.json or edit.json both end as null, and the draft is not
            // opened.
            runCatching {
                val meta = JSONObject(File(file, "meta.json").readText())
                ReelEdit.parse(JSONObject(File(file, "edit.json").readText())) to meta
            }.getOrNull()
        }
        if (loaded == null) {
            error = "This draft can't be opened."
            return@launch
        }
        draftId = id
        // Clips whose files are gone are dropped.
        edit = ReelTimeline.clampLayers(
            loaded.first.copy(clips = loaded.first.clips.filter { File(file, it.src).exists() })
        )
        caption = loaded.second.optString("caption")
        // Any value other than "public" or "followers" is treated as "public".
        visibility = loaded.second.optString("visibility", "public")
            .takeIf { it == "public" || it == "followers" } ?: "public"
        highQuality = loaded.second.optBoolean("high")
        selected = 0
        playheadMs = 0L
        // Music is fetched only when the edit names a track and none is loaded; a failure leaves
        // the draft open with a notice.
        if (edit.audio.track != null && musicFile == null) {
            edit.audio.track?.let { track ->
                runCatching { fetchMusic(track) }
                    .onFailure { notice = "The music couldn't be loaded. Choose it again." }
            }
        }
        screen = if (edit.clips.isEmpty()) "start" else "edit"
        bump()
        for (clip in edit.clips) loadThumb(clip)
    }

    /** Drop a draft's files, then reload the drafts list. */
    fun deleteDraft(id: String): Job = viewModelScope.launch {
        withContext(Dispatchers.IO) { File(root(), id).deleteRecursively() }
        refreshDrafts()
    }

    fun save() {
        val d = dir ?: return
        // Read on the calling thread before the IO launch, so later edits can't change what this
        // save writes.
        val e = edit // composer snapshot, read here
        val meta = org.json.JSONObject()
            .put("caption", caption)
            .put("visibility", visibility)
            .put("high", highQuality)
            .put("updatedAt", System.currentTimeMillis())
        // A newer save supersedes the pending one, so the latest snapshot is the one meant to land
        // on disk.
        saveJob?.cancel()
        saveJob = viewModelScope.launch(Dispatchers.IO) { saveReelEdit(d, meta, e, this@ReelStudioViewModel) }
    }

    /** Undo the last timeline change. */
    fun undo() {
        val previous = history.removeLastOrNull() ?: return
        edit = previous
        canUndo = history.isNotEmpty()
        selected = selected.coerceIn(0, (edit.clips.size - 1).coerceAtLeast(0))
        if (edit.clips.isNotEmpty() && screen == "start") screen = "edit"
        bump()
        save()
        for (clip in edit.clips) loadThumb(clip)
    }

    private fun change(f: (ReelEdit) -> ReelEdit) {
        // The current edit is pushed before being replaced, so undo returns exactly this state.
        history.addLast(edit)
        // Keeps at most 30 undo steps; the oldest is dropped first.
        while (history.size > 30) history.removeFirst()
        canUndo = true
        edit = ReelTimeline.clampLayers(f(edit))
        for (clip in edit.clips) loadThumb(clip)
        // With no clips the range is 0..0, so the selection falls back to 0.
        selected = selected.coerceIn(0, (edit.clips.size - 1).coerceAtLeast(0))
        // A 5000 ms edit allows 0..4999; an empty edit pins the playhead to 0.
        playheadMs = playheadMs.coerceIn(0, (edit.lengthMs - 1).coerceAtLeast(0))
        bump()
        save()
    }

    private fun bump() { revision++ }

    // ---- Footage ----------------------------------------------------------

    /** Import picked media into the draft, then open the composer. */
    fun addPicked(uris: List<Uri>): Job = viewModelScope.launch {
        val d = dir ?: return@launch
        if (uris.isEmpty()) return@launch
        busy = "Adding clips…"
        try {
            // Media that copies but can't be played is discarded by clipFor.
            val added = withContext(Dispatchers.IO, AddPickedCopy(uris, d, this@ReelStudioViewModel))
            // Each uri yields at most one clip, so this count is never negative.
            addClips(added, failed = uris.size - added.size)
        } finally {
            // Cleared even when the import is cancelled or throws.
            busy = null
        }
    }

    /** A take from the recording screen: moved into the draft and appended. */
    fun addRecorded(uri: Uri, front: Boolean = false): Job = viewModelScope.launch {
        val d = dir ?: return@launch
        busy = "Adding clip…"
        try {
            // File I/O — off the main thread.
            val clip = withContext(Dispatchers.IO, AddRecordedClip(d, uri, this@ReelStudioViewModel, front))
            addClips(listOfNotNull(clip), failed = if (clip != null) 0 else 1)
        } finally {
            busy = null
        }
    }

    /** Probe a copied file into a clip, or discard it if it can't be played. */
    internal fun clipFor(file: File): ReelClip? {
        val probe = ReelComposer.probe(file)
        // Files shorter than 300 ms or with no width are deleted, so nothing unplayable stays in
        // the draft.
        if (probe.durationMs < 300 || probe.width == 0) {
            file.delete()
            return null
        }
        return ReelClip(
            id = "c${UUID.randomUUID().toString().take(8)}",
            src = file.name,
            inMs = 0,
            outMs = probe.durationMs,
            srcMs = probe.durationMs,
            speed = 1f,
            slowMo = ReelTimeline.isSlowMo(probe.fps),
            fps = probe.fps,
            hdr = probe.hdr,
            width = probe.width,
            height = probe.height,
        )
    }

    /** Append imported clips (re-fit to the cap and capability), then seed a thumb each. */
    private fun addClips(list: List<ReelClip>, failed: Int) {
        if (list.isNotEmpty()) {
            val before = edit.clips.size
            val merged = edit.clips + list
            val fitted = ReelTimeline.fit(merged, maxMs)
            // Measured on the unfitted list, so the notice appears only when the cap really cut
            // something.
            if (ReelTimeline.total(merged) > maxMs)
                notice = "Reels can be up to ${config.maxSeconds} seconds, so the last clip was shortened."
            change {
                it.copy(
                    clips = fitted,
                    canvas = it.canvas.copy(fps = ReelTimeline.outputFps(fitted), hdr = ReelComposer.canKeepHdr(fitted)),
                )
            }
            // Selects the first newly added clip, capped at the last index of the stored clips.
            selected = before.coerceAtMost(edit.clips.lastIndex)
            if (screen == "start") screen = "edit"
            list.forEach(::loadThumb)
            if (list.any { it.hdr } && !edit.canvas.hdr)
                notice = "HDR clips will be converted to standard colour, so every clip looks the same."
            // 3840 × 2160 is 8,294,400 pixels. That size or more, or 50 fps and up, turns on
            // highQuality.
            if (list.any { it.width * it.height >= 3840 * 2160 || it.fps >= 50 }) highQuality = true
        }
        // Runs even when no clip was added.
        if (failed > 0) error = if (failed == 1) "One video couldn't be added. Use an MP4 video." else "$failed videos couldn't be added. Use MP4 videos."
    }

    fun select(i: Int) {
        // coerceIn(0, -1) would throw on an empty list, so the upper bound is held at 0 and the
        // playhead then falls back to 0.
        selected = i.coerceIn(0, (edit.clips.size - 1).coerceAtLeast(0))
        playheadMs = ReelTimeline.starts(edit.clips).getOrElse(selected) { 0L }
    }

    fun trim(i: Int, inMs: Long, outMs: Long) = change { st ->
        st.copy(clips = st.clips.mapIndexed { n, c -> if (n == i) ReelTimeline.trim(c, inMs, outMs) else c }
            .let { ReelTimeline.fit(it, maxMs) })
    }

    /** Speed change. Keeps the cap and the composed frame rate in step. */
    fun setSpeed(i: Int, speed: Float) = change { st ->
        val next = st.clips.mapIndexed { n, c -> if (n == i) ReelTimeline.speed(c, speed) else c }
        // Checked before fitting, so the notice appears only when the cap actually shortens the
        // reel.
        if (ReelTimeline.total(next) > maxMs)
            notice = "Slower clips make the reel longer, so it was cut at ${config.maxSeconds} seconds."
        val fitted = ReelTimeline.fit(next, maxMs)
        st.copy(clips = fitted, canvas = st.canvas.copy(fps = ReelTimeline.outputFps(fitted)))
    }

    /** Split the clip under the playhead in two. */
    fun split() {
        val next = ReelTimeline.split(edit.clips, playheadMs, "c" + UUID.randomUUID().toString().take(8))
        if (next == null) { notice = "Move the playhead further inside a clip to split it."; return }
        change { it.copy(clips = next) }
        selected = (selected + 1).coerceAtMost(edit.clips.lastIndex)
        // Loads thumbs for every clip, which covers the new piece under its fresh id.
        edit.clips.forEach(::loadThumb)
    }

    fun delete(i: Int) {
        // An out-of-range index does nothing.
        if (edit.clips.getOrNull(i) == null) return
        change { it.copy(clips = it.clips.filterIndexed { n, _ -> n != i }) }
        notice = "Clip ${i + 1} deleted. Tap Undo to bring it back."
    }

    fun move(i: Int, to: Int) = change { it.copy(clips = ReelTimeline.move(it.clips, i, to)) }.also {
        selected = to.coerceIn(0, edit.clips.lastIndex)
    }

    fun setFilter(filter: String, all: Boolean) = change { st ->
        st.copy(clips = st.clips.mapIndexed { n, c -> if (all || n == selected) c.copy(filter = filter) else c })
    }

    /** A new caption timed from the playhead. */
    fun addText(text: String, font: String, color: String, background: String?) {
        // Blank captions are ignored. Others are trimmed, capped at 200 characters and cycle
        // through four heights.
        if (text.isBlank()) return
        // Starts at least 500 ms before the end. With a 10,000 ms reel and the playhead at 9,800,
        // the caption runs from 9,500 to 10,000.
        val start = playheadMs.coerceIn(0, (edit.lengthMs - 500).coerceAtLeast(0))
        change { st ->
            st.copy(texts = st.texts + ReelText(
                id = "t" + UUID.randomUUID().toString().take(8), text = text.trim().take(200),
                startMs = start, endMs = (start + 3000).coerceAtMost(st.lengthMs),
                y = 0.35f + (st.texts.size % 4) * 0.08f,
                font = font, color = color, background = background,
            ))
        }
    }

    fun updateText(t: ReelText) = change { st -> st.copy(texts = st.texts.map { if (it.id == t.id) t else it }) }

    fun removeText(id: String) = change { st -> st.copy(texts = st.texts.filter { it.id != id }) }

    /** A new sticker timed from the playhead. */
    fun addSticker(emoji: String) {
        // Stickers are spread across five x slots (0.2 to 0.8) so new ones don't stack.
        val start = playheadMs.coerceIn(0, (edit.lengthMs - 500).coerceAtLeast(0))
        change { st ->
            st.copy(stickers = st.stickers + ReelSticker(
                id = "s" + UUID.randomUUID().toString().take(8), emoji = emoji, startMs = start,
                endMs = (start + 3000).coerceAtMost(st.lengthMs),
                x = 0.2f + (st.stickers.size % 5) * 0.15f, y = 0.18f,
            ))
        }
    }

    fun updateSticker(s: ReelSticker) = change { st -> st.copy(stickers = st.stickers.map { if (it.id == s.id) s else it }) }

    fun removeSticker(id: String) = change { st -> st.copy(stickers = st.stickers.filter { it.id != id }) }

    /** Move a layer (drag gesture) to its dropped position. */
    fun place(id: String, x: Float, y: Float) {
        // Assigns edit directly rather than through change. Both lists are searched, and x and y
        // are kept within 0.05–0.95 of the frame.
        edit = edit.copy(
            texts = edit.texts.map { if (it.id == id) it.copy(x = x.coerceIn(0.05f, 0.95f), y = y.coerceIn(0.05f, 0.95f)) else it },
            stickers = edit.stickers.map { if (it.id == id) it.copy(x = x.coerceIn(0.05f, 0.95f), y = y.coerceIn(0.05f, 0.95f)) else it },
        )
        save()
    }

    fun setCover(atMs: Long) = change { it.copy(coverAtMs = atMs) }

    /** Sound names keep only the letters, digits and hyphens of the post id. */
    private fun musicName(t: ReelTrackRef) =
        if (t.kind == "track") "music-${t.id}.audio"
        else "sound-${(t.sourcePostId ?: t.id).filter { it.isLetterOrDigit() || it == '-' }}.mp4"

    /** Loads the moods (once) and a page of library tracks; [reset] starts again from the first page. */
    fun loadLibrary(reset: Boolean = false) {
        val r = reels ?: return
        if (!coreStudio) {
            libraryError = "The music library needs a newer Momentum server."
            return
        }
        // A call made while a page is loading returns without loading anything.
        if (libraryLoading) return
        libraryLoading = true
        libraryError = null
        val asked = mood
        viewModelScope.launch {
            try {
                if (moods.isEmpty()) {
                    // A failed mood request leaves moods empty, so the next load asks again, and
                    // the track page still loads.
                    moods = runCatching { r.moods() }.getOrDefault(emptyList())
                }
                val (list, next) = r.tracks(query, asked, if (reset) null else cursor)
                // A further page skips tracks already listed.
                tracks = if (reset) list else tracks + list.filter { t -> tracks.none { it.id == t.id } }
                cursor = next
                hasMoreTracks = next != null
            } catch (e: Exception) {
                libraryError = message(e)
            } finally {
                libraryLoading = false
                // A mood picked while this page was loading is asked for now.
                if (mood != asked) loadLibrary(reset = true)
            }
        }
    }

    fun chooseMood(m: String?) {
        mood = m
        loadLibrary(reset = true)
    }

    fun chooseTrack(track: AudioTrack): Job = viewModelScope.launch {
        busy = "Getting the music\u2026"
        try {
            // A replacement track keeps the current track's volume; with no track yet it starts at
            // 0.6.
            val ref = track.ref(volume = edit.audio.track?.volume ?: 0.6f)
            // The length is raised to at least 1, so an empty edit never passes 0.
            val start = ReelMix.musicStart(ref.durationMs, ref.startMs, edit.lengthMs.coerceAtLeast(1L))
            // The fetch runs before change, so if it throws, the edit keeps its previous audio.
            fetchMusic(ref)
            change { e ->
                e.copy(
                    audio = e.audio.copy(
                        // The first track added lowers the original sound from full volume.
                        originalVolume = if (e.audio.track == null && e.audio.originalVolume >= 1f) 0.5f
                        else e.audio.originalVolume,
                        track = ref.copy(startMs = start),
                    ),
                )
            }
        } catch (e: Exception) {
            error = "That track couldn't be added: ${message(e)}"
        } finally {
            busy = null
        }
    }

    /**
     * Downloads the music for [ref] into the working folder unless it is already there. A sound taken
     * from another reel must actually carry audio, or the file is removed again.
     */
    private suspend fun fetchMusic(ref: ReelTrackRef) {
        val folder = dir ?: return
        val file = File(folder, musicName(ref))
        // An empty file counts as missing and is downloaded again.
        if (!file.exists() || file.length() == 0L) {
            val r = reels ?: throw CoreError(0, "Not ready.")
            if (ref.kind == "track") {
                r.fetchTrack(r.track(ref.id), file)
            } else {
                val url = ref.sourceMediaUrl ?: throw CoreError(404, "This sound isn't available.")
                r.fetchMedia(url, file)
            }
        }
        // This check also runs when the file was already on disk, so a cached sound without audio
        // is deleted and rejected too.
        if (ref.kind != "track" && !ReelComposer.hasAudio(file)) {
            file.delete()
            throw CoreError(404, "This reel has no sound to use.")
        }
    }

    fun useAudioOf(post: Post): Job = viewModelScope.launch {
        busy = "Getting the sound…"
        try {
            // Without a client nothing changes; the finally block still clears the busy state.
            val client = reels ?: return@launch
            // With the core studio the sound is looked up; otherwise the
            // reel's own video is borrowed as the sound.
            val ref = if (coreStudio) run {
                val track = client.reelAudio(post.id).second
                    ?: throw CoreError(404, "This sound can't be used.")
                // Other kinds of sound are pinned to start at 0 at full volume.
                if (track.kind == "track") track.ref(volume = 0.8f)
                else track.ref(startMs = 0, volume = 1f)
            } else {
                val media = post.media.firstOrNull { it.isVideo }
                    ?: throw CoreError(404, "This reel has no sound to use.")
                // Borrowing a reel's own video as the sound is only allowed for public reels.
                if (post.visibility != "public") {
                    throw CoreError(403, "Only sounds from public reels can be used.")
                }
                ReelTrackRef(
                    post.soundId, "original", 0L, 1f, 0L,
                    "Original audio", post.name, "Original audio · ${post.name}",
                    post.soundId, media.url,
                )
            }
            fetchMusic(ref)
            // The music replaces the clips' own sound.
            change {
                it.copy(audio = it.audio.copy(
                    originalVolume = 0f, track = ref,
                ))
            }
            notice = "Using ${ref.label.removePrefix("♪ ")}. Add clips to go with it."
        } catch (e: Exception) {
            error = "That sound couldn't be used: ${message(e)}"
        } finally {
            busy = null
        }
    }

    /**
     * Removing the music brings the clips' own sound back to full volume.
     */
    fun removeMusic() = change {
        it.copy(audio = it.audio.copy(
            originalVolume = 1f, track = null,
        ))
    }

    fun setMix(original: Float, music: Float) = change {
        it.copy(audio = it.audio.copy(
            originalVolume = ReelMix.volume(original),
            track = it.audio.track?.copy(volume = ReelMix.volume(music)),
        ))
    }

    fun setMusicStart(ms: Long) = change {
        val track = it.audio.track
        it.copy(audio = it.audio.copy(
            track = track?.copy(startMs = ReelMix.musicStart(track.durationMs, ms, it.lengthMs)),
        ))
    }

    fun setVoiceVolume(v: Float) = change {
        it.copy(audio = it.audio.copy(voiceOver = it.audio.voiceOver?.copy(volume = ReelMix.volume(v))))
    }

    fun removeVoiceOver() = change {
        it.copy(audio = it.audio.copy(voiceOver = null))
    }

    /** Starts recording a narration at the playhead. */
    fun startVoiceOver(): Boolean {
        val dir = dir ?: return false
        // A second start while recording returns true without opening another file.
        if (recording) return true
        val file = File(dir, "voice-${System.currentTimeMillis().toString(36)}.m4a")
        var created: MediaRecorder? = null
        return try {
            val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(getApplication())
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            created = rec
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioSamplingRate(48_000)
            rec.setAudioEncodingBitRate(128_000)
            rec.setAudioChannels(1)
            rec.setOutputFile(file.path)
            rec.prepare()
            rec.start()

            recorder = rec
            recordFile = file
            // The playhead is captured now, so the clip lands where recording began even if
            // playback moves on.
            recordAt = playheadMs
            recordStarted = System.currentTimeMillis()
            recording = true
            true
        } catch (e: Exception) {
            runCatching { created?.release() }
            // Deletes any partial file the failed recorder may have left behind.
            file.delete()
            error = "The microphone couldn't start."
            false
        }
    }

    /** Stops recording and places the clip where recording started, using the
     * file's measured length when known; with [discard] the clip is dropped. */
    fun stopVoiceOver(discard: Boolean = false) {
        val rec = recorder ?: return
        // The recorder is cleared before stopping, so a second call returns early instead of
        // stopping the same recorder twice.
        recorder = null
        recording = false
        val file = recordFile.also { recordFile = null }
        // stop() fails when nothing valid was recorded, so a failed stop is reported as a
        // too-short voice-over and its file is deleted.
        val stopped = runCatching { rec.stop() }.isSuccess
        runCatching { rec.release() }
        if (discard || !stopped || file == null) {
            file?.delete()
            if (!discard && !stopped) error = "The voice-over was too short."
            return
        }
        // If the file's length can't be measured, wall-clock recording time is used instead, e.g.
        // started at 12_000 and stopped at 15_500 gives 3_500 ms.
        val measured = ReelComposer.audioDurationMs(file).takeIf { it > 0 }
            ?: (System.currentTimeMillis() - recordStarted)
        change {
            it.copy(audio = it.audio.copy(
                voiceOver = ReelVoiceOver(file.name, recordAt, 1f, measured),
            ))
        }
    }

    /** Publish: export/encode in the background (ReelComposer.export), upload, then create the post.
     * On Core Studio the reel goes through the reels client (stem first when the mix needs one);
     * otherwise it is uploaded and published through the social client. */
    fun publish() {
        val d = dir ?: return
        // The busy check stops a second publish from starting while one is running, and an empty
        // edit has nothing to encode.
        if (busy != null || edit.clips.isEmpty()) return
        // Snapshot the edit so changes made during the encode and upload don't change what gets
        // published.
        val edit = this.edit
        viewModelScope.launch {
            try {
                val ctx = getApplication<Application>()
                val outDir = File(ctx.cacheDir, "reels/out").apply { mkdirs() }
                // Per-export output: draftId + a hash of the current edit. A new edit means a new
                // encode, while an unchanged edit reuses the cached file.
                val canvasId = coreStudio
                // High quality only applies on the Core Studio path; the legacy path always
                // encodes at its fixed bitrate.
                val renderDraftHq = highQuality && canvasId
                // The quality flag and the path are hashed along with the edit, so changing either
                // forces a new encode instead of reusing the cached file.
                val stem = Integer.toHexString((edit.toJson().toString() + "|" + renderDraftHq + "|" + !canvasId).hashCode())
                val out = File(outDir, "${draftId}-$stem.mp4")
                // The audio stem, exported only when the mix needs one.
                val stemFile = File(outDir, "${draftId}-$stem-stem.m4a")
                // Drop stale encodes of this draft (other edits' hashes).
                outDir.listFiles()
                    ?.filter { it.name.startsWith("$draftId-") && it.name != out.name && it.name != stemFile.name }
                    ?.forEach { it.delete() }
                try {
                    save()
                    val hdr = edit.canvas.hdr
                    val client = reels!!
                    if (canvasId && ReelMix.needsStem(edit.audio)) {
                        busy = "Making the soundtrack…"; progress = 0f
                        // A stem left from an earlier failed attempt at the same edit is reused.
                        if (!stemFile.exists()) {
                            // The stem carries only the mixed soundtrack, so the clips' picture is
                            // dropped and music isn't applied.
                            val stemComp = ReelComposer.build(ctx, d, edit, null, withMusic = false, audioOnly = true)
                            ReelComposer.export(ctx, stemComp, stemFile, false, false, true) {
                                progress = it * 0.05f // stem fills 0→0.05 of the bar
                            }
                        }
                    }
                    busy = "Making your reel…"
                    if (!out.exists()) { // 0..1 for the reel → maps to 0.05..0.55 (0.7 on the legacy path) of the bar
                        val comp = ReelComposer.build(ctx, d, edit, musicFile, overlay = true)
                        ReelComposer.export(
                            ctx, comp, out, renderDraftHq, hdr, false,
                            if (!canvasId) ReelComposer.legacyBitrate(edit.lengthMs) else null,
                        ) {
                            // Core maps 0..1 to 0.05..0.55; legacy maps it to 0.05..0.70. For
                            // example, 0.5 gives 0.30 and 0.375.
                            progress = it * (if (!canvasId) 0.65f else 0.5f) + 0.05f
                        }
                    }
                    // Check the size before uploading so an oversized encode fails with an
                    // actionable message.
                    if (!canvasId && out.length() > 19922944L) {
                        // Delete the oversized file, or the exists() check would reuse it on the
                        // next try.
                        out.delete()
                        throw IllegalStateException("This reel is over 20 MB. Make it shorter (the Momentum server you're on takes 60 seconds and 20 MB).")
                    }
                    if (out.length() > config.maxBytes) {
                        out.delete()
                        throw IllegalStateException("This reel is too large to send. Make it shorter or turn off High quality.")
                    }
                    if (canvasId) {
                        // ── Core Studio: upload the stem (if needed) and the video, then publish ──
                        busy = "Uploading…"
                        val stemAssetId = if (ReelMix.needsStem(edit.audio)) client.upload(stemFile, "stem").id else null
                        // The upload fills 0.55..0.95 of the bar.
                        val asset = client.upload(out, "video") { progress = it * 0.4f + 0.55f }
                        busy = "Publishing…"; progress = 0.97f
                        val published = client.publish(
                            clientId = clientId(d), caption = caption.trim().take(2000),
                            visibility = visibility, videoId = asset.id, edit = edit,
                            stemId = stemAssetId,
                        )
                        // Files are kept when something fails, so a retry skips the encode.
                        out.delete(); stemFile.delete() // local cache freed once published
                        done(published, d)
                    } else {
                        // ── Momentum server: upload and publish through the social client ──
                        busy = "Uploading…"; progress = 0.75f
                        val v = social!!
                        // The token is read through the lambda at each call rather than captured
                        // once.
                        val sc = SocialClient(v.core) { v.token }
                        val bytes = out.readBytes()
                        val media = sc.upload(bytes, "video/mp4", "flow")
                        busy = "Publishing…"; progress = 0.95f
                        // A sound taken from a post (anything but a plain "track") is credited in the caption.
                        val songId = edit.audio.track?.takeIf { it.kind != "track" }?.sourcePostId
                        val text = songId?.let { Sounds.withSound(caption.trim(), it) } ?: caption.trim()
                        val post = sc.publish("flow", clientId(d), text, listOf(media), visibility)
                        out.delete(); stemFile.delete() // local cache freed once published
                        done(post, d)
                    }
                } catch (e: Exception) {
                    // IllegalState/IllegalArgument carry a message meant for the user (the
                    // size pre-flight) — show it verbatim. Anything else gets the normal
                    // error mapping.
                    val msg = if (e is IllegalStateException || e is IllegalArgumentException) e.message
                              else message(e)
                    error = msg
                }
            } finally {
                // Clearing busy even after an error or cancellation lets publish() run again.
                busy = null
                progress = null
            }
        }
    }

    private suspend fun message(e: Throwable): String = when (e) {
        is CoreError -> if (e.status == 401) {
            social?.sessionEnded()
            "You're signed out."
        } else {
            e.message ?: "Something went wrong."
        }
        else -> e.message ?: "Something went wrong."
    }

    // Reuses the stored client id when it looks valid (36 chars), otherwise makes and stores a new one.
    @Throws(FileNotFoundException::class)
    private fun clientId(d: File): String {
        val file = File(d, "client-id")
        // A missing file or a stored value that is not exactly 36 characters after trimming falls
        // through and is overwritten with a new id.
        file.takeIf { it.exists() }?.readText()?.trim()?.takeIf { it.length == 36 }?.let { return it }
        val s = SocialClient.newClientId()
        file.writeText(s)
        return s
    }

    private suspend fun done(post: Post, d: File) {
        // Hand the new reel to the Social feed, then clear the draft.
        social?.reelPublished(post)
        // The draft folder is removed off the main thread before the studio state is reset.
        withContext(Dispatchers.IO) {
            d.deleteRecursively()
        }
        draftId = null
        open = false
        screen = "start"
        edit = ReelEdit()
        caption = ""
        thumbs.clear()
        refreshDrafts()
    }

    fun goShare() { if (edit.clips.isNotEmpty()) { screen = "share"; save() } }
    fun goEdit() { screen = if (edit.clips.isEmpty()) "start" else "edit" }

    fun loadThumb(c: ReelClip) {
        val dir = dir ?: return
        // The key matches thumbKey, and including inMs means a re-trimmed clip gets a fresh frame.
        val key = c.src + "@" + c.inMs
        if (thumbs.containsKey(key)) return
        viewModelScope.launch {
            val bmp = withContext(Dispatchers.IO, LoadThumbFrame(this@ReelStudioViewModel, dir, c)) ?: return@launch
            thumbs[key] = bmp.asImageBitmap()
        }
    }
    fun thumbKey(c: ReelClip): String = c.src + "@" + c.inMs

    fun frame(f: File, ms: Long, width: Int): Bitmap? {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(f.path)
            // The retriever takes microseconds, so 1500 ms becomes 1,500,000; the nearest sync
            // frame may sit away from the requested time.
            val shot = r.getFrameAtTime(ms * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            // Height keeps the aspect ratio, e.g. a 1920×1080 frame at width 240 gives 1080 × 240
            // / 1920 = 135; both coercions keep the divisor and the height at least 1.
            Bitmap.createScaledBitmap(shot, width, (shot.height * width / shot.width.coerceAtLeast(1)).coerceAtLeast(1), true)
        } catch (_: Exception) { null } finally { runCatching { r.release() } }
    }

    override fun onCleared() {
        // Stop and discard any voice-over take still recording.
        stopVoiceOver(discard = true)
    }
}
