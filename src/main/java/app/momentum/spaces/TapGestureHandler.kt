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
        // Single taps toggle the controls even while locked; only seeking and hold speed are
        // blocked.
        detectTapGestures(
            onTap = {
                shown.value = !shown.value
                touch.value++
            },
            onDoubleTap = { p ->
                if (!locked.value) {
                    // A double tap left of the midpoint seeks back by skip, otherwise forward; the
                    // exact midpoint counts as forward.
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
