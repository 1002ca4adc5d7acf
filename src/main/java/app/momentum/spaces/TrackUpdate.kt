/*
 * Adds a peer's incoming video track to the engine's remote video map.
 */
package app.momentum.spaces

import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

internal class TrackUpdate(
    private val engine: CallEngine,
    private val active: String,
    private val transceiver: RtpTransceiver?,
    private val other: String,
) : Runnable {
    /**
     * Non-video or missing tracks are skipped; a new map replaces the old one, overwriting any
     * earlier entry for that peer.
     */
    override fun run() { if (engine.id == active) (transceiver?.receiver?.track() as? VideoTrack)?.let { engine.remoteVideos = engine.remoteVideos + (other to it) } }
}
