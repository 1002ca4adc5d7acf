package app.momentum.spaces.reels

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ReelConfig
import app.momentum.account.ReelEdit
import app.momentum.account.ReelsClient
import app.momentum.spaces.SocialViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.collections.ArrayDeque
import kotlin.io.deleteRecursively

class ReelStudioViewModel(app: Application) : AndroidViewModel(app) {

    private var reels: ReelsClient? = null
    private var social: SocialViewModel? = null
    private var accountKey: String = "anon"
    private val thumbs: SnapshotStateMap<String, ImageBitmap> = mutableStateMapOf()
    private val history = ArrayDeque<ReelEdit>()

    /** Open the studio. */
    fun start(r: ReelStudioRequest) {
        // Without a social model, the key stays "anon".
        social?.let { s ->
            accountKey = key(s)
        }
        setOpen(true); setError(null); setNotice(null); setBusy(null); setProgress(null)
        viewModelScope.launch {
            // A null client counts as unavailable, which selects the legacy config.
            setCoreStudio(reels?.available() == true)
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
            setConfig(cfg)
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
        history.clear(); setCanUndo(false)
        // A studio you opened and left empty is not a draft: don't leave a blank tile.
        when {
            // A voice-over alone is not a reason to keep a draft.
            draftId != null && edit.clips.isEmpty() && edit.audio.track == null ->
                dir?.deleteRecursively()
            else -> save()
        }
        setOpen(false); setScreen("start"); setDraftId(null)
        setEdit(ReelEdit()); setCaption(""); thumbs.clear()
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
        setDraftId(id); setEdit(ReelEdit()); setCaption(""); setVisibility("public")
        setSelected(0); setPlayheadMs(0); setScreen("start"); bump()
    }

    /**
     * Rebuild the draft list. The directory walk runs on the IO dispatcher.
     * Returns the launched job.
     */
    fun refreshDrafts(): Job = viewModelScope.launch {
        // Only the folder read runs on IO. The result is set back on the ViewModel scope's
        // dispatcher.
        setDrafts(withContext(Dispatchers.IO) { loadDrafts() })
    }

}
