package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import androidx.media3.exoplayer.ExoPlayer

/**
 * The video viewport's gesture pad: double-tap forwards to the latest
 * double-tap handler (only when one is given), long-press calls
 * [HoldSpeed.start], a press is forwarded to [HoldSpeed.press],
 * and a tap toggles playback.
 */
class FlowVideoGestures(
    private val onDoubleTap: ((androidx.compose.ui.geometry.Offset) -> Unit)?,
    private val latestDoubleTap: State<((androidx.compose.ui.geometry.Offset) -> Unit)?>,
    private val hold: HoldSpeed,
    private val player: ExoPlayer,
    private val failed: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A double-tap listener delays single-tap detection, so double-tap is registered only when
        // [onDoubleTap] is non-null. The call reads [latestDoubleTap], so a newer handler takes
        // effect without restarting this pointer input.
        detectTapGestures(
            onDoubleTap = onDoubleTap?.let { { off -> latestDoubleTap.value?.invoke(off) } },
            onLongPress = { hold.start() },
            onPress = { hold.press(this) },
            onTap = { flowVideoToggle(player = player, failed = failed, playing = playing) },
        )
    }
}
