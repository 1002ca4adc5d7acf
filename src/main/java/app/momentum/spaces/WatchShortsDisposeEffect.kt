/*
 * On dispose, clears the host's current entry only if its key still matches this video's id, so a
 * newer video's entry is left in place.
 */
package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult

import app.momentum.account.WatchVideo

internal class WatchShortsDisposeEffect(
    private val host: ReelActionsHost,
    private val video: WatchVideo,
) : DisposableEffectResult {
    override fun dispose() { if (host.current?.key == video.id) host.current = null }
}
