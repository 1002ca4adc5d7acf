package app.momentum.spaces

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/**
 * Listener do player de aula: estado (buffering, play, erro, proporção do
 * vídeo, duração) + avanço da aula, salvo no aluno quando o vídeo para.
 */
class LecturePlayerListener internal constructor(
    private val ratio: MutableFloatState,
    private val student: Boolean,
    private val vm: LecturesViewModel,
    private val lecture: Lecture,
    private val clipStart: Int,
    private val thisApply: ExoPlayer,
    private val playing: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val durationMs: MutableLongState,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Width is scaled by the pixel aspect ratio, so 1440×1080 with a 4/3 pixel ratio gives
            // 16/9 ≈ 1.78. A zero size is skipped to avoid dividing by zero.
            ratio.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        // Avanço da aula: início do corte somado à posição atual, em segundos.
        // Salva quando o vídeo para, não a cada tick.
        if (!isPlaying && student) {
            // Integer division drops the milliseconds, so 61_900 ms with clipStart 120 saves 181.
            vm.saveProgress(lecture.id, clipStart + (thisApply.currentPosition / 1000L).toInt())
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        buffering.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) {
            // Reaching READY clears a failure flag left by an earlier error.
            failed.value = false
            // An unknown duration is C.TIME_UNSET, which is negative, so it is stored as 0.
            durationMs.longValue = thisApply.duration.coerceAtLeast(0L)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // An error also clears buffering, so failed and buffering are never both set.
        failed.value = true; buffering.value = false
    }
}
