package app.momentum.spaces

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player

/**
 * hold for fast playback: while held, the playing player runs at [FAST]
 * speed; on release it goes back to the normal speed.
 */
class HoldSpeed(
    private val player: () -> Player?,
    private val normal: () -> Float,
    /** haptic fired when the hold starts. */
    private val buzz: () -> Unit,
) {
    var held by mutableStateOf(false)
        private set

    /** speeds up the player, only if it is currently playing. */
    fun start() {
        val p = player()
        // a paused or missing player is left alone and held stays false, so stop will not change
        // its speed.
        if (p == null || !p.isPlaying) return
        p.setPlaybackSpeed(FAST)
        held = true
        buzz()
    }

    /**
     * the press gesture lifecycle: down → held → up, restoring speed on release.
     */
    suspend fun press(scope: PressGestureScope) {
        held = false
        scope.tryAwaitRelease()
        // reached on release or cancel alike, so the speed is restored in both cases.
        stop()
    }

    /** restore the normal speed if this instance owns the hold. idempotent. */
    fun stop() {
        // only a hold that start began resets the speed, so a speed set elsewhere is not
        // overwritten.
        if (held) {
            player()?.setPlaybackSpeed(normal())
            held = false
        }
    }

    companion object {
        const val FAST = 2f
    }
}
