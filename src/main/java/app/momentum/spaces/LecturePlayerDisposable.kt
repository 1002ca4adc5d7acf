package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/**
 * Limpeza do player de aula ao sair da tela: remove o observador do ciclo de
 * vida, salva o avanço do aluno e libera o ExoPlayer.
 */
class LecturePlayerDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val student: Boolean,
    private val vm: LecturesViewModel,
    private val lecture: Lecture,
    private val clipStart: Int,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Progress is stored in whole seconds offset by the clip start. It is read before
        // release(). For example, 95_400 ms with clipStart 30 saves 125.
        if (student) vm.saveProgress(lecture.id, (player.currentPosition / 1000L).toInt() + clipStart)
        player.release()
    }
}
