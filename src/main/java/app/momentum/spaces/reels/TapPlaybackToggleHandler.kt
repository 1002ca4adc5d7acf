/*
 * Toggles preview playback on tap.
 */
package app.momentum.spaces.reels

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapPlaybackToggleHandler(
    private val playing: Boolean,
    private val latestPlaying: State<(Boolean) -> Unit>,
) : PointerInputEventHandler {
    /**
     * playing is captured at construction, so every tap sends its opposite until a new handler
     * replaces this one.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { latestPlaying.value(!playing) })
}
