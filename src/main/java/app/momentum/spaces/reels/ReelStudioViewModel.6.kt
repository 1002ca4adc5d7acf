package app.momentum.spaces.reels

import android.app.Application
import android.media.MediaRecorder
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreError
import app.momentum.account.Post
import app.momentum.account.ReelMix
import app.momentum.account.ReelTrackRef
import app.momentum.account.ReelVoiceOver
import app.momentum.account.ReelsClient
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReelStudioViewModel(application: Application) : AndroidViewModel(application) {

    private var reels: ReelsClient? = null

    // ── voice-over ───────────────────────────────────────────────────────────
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordAt: Long = 0
    private var recordStarted: Long = 0

    fun useAudioOf(post: Post): Job = viewModelScope.launch {
        setBusy("Getting the sound…")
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
            setNotice("Using ${ref.label.removePrefix("♪ ")}. Add clips to go with it.")
        } catch (e: Exception) {
            setError("That sound couldn't be used: ${message(e)}")
        } finally {
            setBusy(null)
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
        return try {
            val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(getApplication())
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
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
            setRecording(true)
            true
        } catch (e: Exception) {
            // Deletes any partial file the failed recorder may have left behind.
            file.delete()
            setError("The microphone couldn't start.")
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
        setRecording(false)
        val file = recordFile.also { recordFile = null }
        // stop() fails when nothing valid was recorded, so a failed stop is reported as a
        // too-short voice-over and its file is deleted.
        val stopped = runCatching { rec.stop() }.isSuccess
        runCatching { rec.release() }
        if (discard || !stopped || file == null) {
            file?.delete()
            if (!discard && !stopped) setError("The voice-over was too short.")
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
}
