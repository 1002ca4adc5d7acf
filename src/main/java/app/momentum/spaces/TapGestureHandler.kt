/*
 * Turns taps on the player surface into player actions. A single tap toggles shown and bumps
 * touch. A double tap seeks back or forward by skip, depending on which half of the surface was
 * tapped. Press and long press go to hold unless locked. Nothing is detected in
 * picture-in-picture. seekBy clamps the new position and posts a label through skipped.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

private class TapGestureHandler(
    private val pip: Boolean,
    private val skip: Long,
    private val locked: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val skipped: MutableState<String>,
    private val touch: MutableState<Int>,
    private val hold: HoldSpeed,
    private val shown: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (pip) return
        detectTapGestures(
            onTap = {
                shown.value = !shown.value
                touch.value++
            },
            onDoubleTap = { p ->
                if (!locked.value) {
                    // Taps left of the midpoint seek back: on a surface 1000 px wide, x=300 gives
                    // -skip and x=600 gives +skip.
                    seekBy(
                        player,
                        skipped,
                        touch,
                        if (p.x < size.width / 2) -skip else skip
                    )
                }
            },
            onLongPress = { if (!locked.value) hold.start() },
            onPress = { if (!locked.value) hold.press(this) }
        )
    }
}

/**
 * Seeks [player] by [by] milliseconds, kept within the video, shows the step ("+10s", "-10s")
 * through [skipped] and counts the touch so the controls stay up.
 */
private fun seekBy(player: ExoPlayer, skipped: MutableState<String>, touch: MutableState<Int>, by: Long) {
    // A duration that is not positive, such as one not yet known, leaves only the zero floor in
    // force.
    val end = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
    // At 5000 ms, a -10000 step gives -5000, which is clamped to 0.
    player.seekTo((player.currentPosition + by).coerceIn(0L, end))
    skipped.value = (if (by > 0) "+" else "-") + "${kotlin.math.abs(by) / 1000}s"
    touch.value += 1
}
