/*
 * Cleanup for a video pane. If the shared ref holds a renderer, it is detached from the track and
 * then released. If the ref is null, nothing is done.
 */
package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class VideoPaneDisposer(
    private val it: Ref.ObjectRef<SurfaceViewRenderer?>,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        it.element?.let { renderer ->
            track.removeSink(renderer)
            renderer.release()
        }
    }
}
