package app.momentum.spaces.reels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.AudioTrack
import app.momentum.account.CoreError
import app.momentum.account.ReelMix
import app.momentum.account.ReelTrackRef
import app.momentum.account.ReelsClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/**
 * The reel studio: the edit being authored and the music library it draws its sound from.
 */
class ReelStudioViewModel(application: Application) : AndroidViewModel(application) {
    private var cursor: String? = null
    private var reels: ReelsClient? = null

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
        viewModelScope.launch {
            try {
                if (moods.isEmpty()) {
                    // A failed mood request leaves moods empty, so the next load asks again, and
                    // the track page still loads.
                    moods = runCatching { r.moods() }.getOrDefault(emptyList())
                }
                val (list, next) = r.tracks(query, mood, if (reset) null else cursor)
                // A further page skips tracks already listed.
                tracks = if (reset) list else tracks + list.filter { t -> tracks.none { it.id == t.id } }
                cursor = next
                hasMoreTracks = next != null
            } catch (e: Exception) {
                libraryError = message(e)
            } finally {
                libraryLoading = false
            }
        }
    }

    fun chooseMood(m: String?) {
        mood = m
        loadLibrary()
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
}
