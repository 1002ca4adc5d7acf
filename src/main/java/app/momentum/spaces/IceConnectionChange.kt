/*
 * Reacts to one peer's ICE state changes by updating its link flag, the call state text and
 * timers. When media cannot recover, a direct call (empty groupId) ends, while a group call only
 * drops that peer.
 */
package app.momentum.spaces

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection

internal class IceConnectionChange(
    private val engine: CallEngine,
    private val active: String,
    private val s: PeerConnection.IceConnectionState?,
    private val other: String,
) : Runnable {
    override fun run() {
        // Events from a call that is no longer current are ignored.
        if (engine.id != active) return
        when (s) {
            // connectedAt stays 0 until the first connection, so the timestamp and the "Connected"
            // record happen only once; a later reconnect only cancels the timeout job and
            // refreshes media state.
            PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> { engine.links[other]?.connected = true; engine.state = "Connected"; if (engine.connectedAt == 0L) { engine.connectedAt = System.currentTimeMillis(); engine.record("Connected") }; engine.timeoutJob?.cancel(); engine.mediaState() }
            // A disconnected peer gets 15 s to recover before the call ends or the link is dropped.
            PeerConnection.IceConnectionState.DISCONNECTED -> { engine.links[other]?.connected = false; engine.state = if (engine.links.values.any { it.connected }) "Connected" else "Reconnecting…"; engine.scope.launch { delay(15_000); if (engine.id == active) engine.links[other]?.let { if (!it.connected) { if (engine.groupId.isEmpty()) { engine.error = "Connection lost."; engine.end() } else engine.removeLink(other) } } } }
            PeerConnection.IceConnectionState.FAILED -> { if (engine.groupId.isEmpty()) { engine.error = "Media connection failed."; engine.end() } else engine.removeLink(other) }
            else -> {}
        }
    }
}
