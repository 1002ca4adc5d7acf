package app.momentum.spaces

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.webrtc.PeerConnectionFactory

/**
 * WebRTC's native media engine can't load under Robolectric. At the boundary the call engine meets it
 * (PeerConnectionFactory.initialize), this counts the call and fails the way a phone without the
 * library would, with an ordinary exception, so the engine's own error path runs.
 */
@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {
    companion object {
        @Volatile var reached = 0

        @JvmStatic
        @Implementation
        fun initialize(options: PeerConnectionFactory.InitializationOptions) {
            reached++
            throw IllegalStateException("WebRTC's media engine isn't available here.")
        }
    }
}
