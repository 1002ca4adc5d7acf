package app.momentum.spaces.reels

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ReelClip
import app.momentum.account.ReelEdit
import app.momentum.account.ReelTimeline
import java.io.File
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ReelStudioViewModel(application: Application) : AndroidViewModel(application) {

    // ---- Drafts -----------------------------------------------------------

    private var saveJob: Job? = null

    /** Open a saved reel: restore its timeline and pick up where the user left off. */
    fun openDraft(id: String): Job = viewModelScope.launch {
        val file = File(root(), id)
        val loaded = withContext(Dispatchers.IO) {
            // A missing or malformed meta.json or edit.json both end as null, and the draft is not
            // opened.
            runCatching {
                val meta = JSONObject(File(file, "meta.json").readText())
                ReelEdit.fromJson(JSONObject(File(file, "edit.json").readText())) to meta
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
        saveJob = viewModelScope.launch(Dispatchers.IO) { saveDraft(d, meta, e) }
    }

    /** Whether there's an earlier edit to go back to. */
    var canUndo by mutableStateOf(false); private set

    private val history = ArrayDeque<ReelEdit>()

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
            val added = withContext(Dispatchers.IO) {
                val imported = mutableListOf<ReelClip>()
                for (uri in uris) {
                    val video = runCatching {
                        ReelIngest.importMedia(getApplication<Application>(), d, uri)
                    }.getOrNull()
                    if (video != null) {
                        // Media that imports but can't be played is discarded by clipFor and not
                        // retried as a photo.
                        clipFor(video)?.let { imported += it }
                    } else {
                        runCatching { ReelIngest.importPhoto(d, uri) }
                            .getOrNull()?.let { imported += it }
                    }
                }
                imported
            }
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
            val clip = withContext(Dispatchers.IO) {
                runCatching {
                    val file = ReelIngest.importMedia(getApplication<Application>(), d, uri)
                    clipFor(file)?.let { if (front) it.copy(mirror = true) else it }
                }.getOrNull()
            }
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
            srcStartMs = 0,
            srcEndMs = probe.durationMs,
            durationMs = probe.durationMs,
            speed = 1f,
            slowMo = ReelTimeline.isSlowMo(probe.fps),
            fps = probe.fps,
            hdr = probe.hdr,
            width = probe.width,
            height = probe.height,
        )
    }

}
