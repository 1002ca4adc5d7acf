/*
 * Turns WebRTC offer or answer creation callbacks into a single result for a waiting coroutine.
 */
package app.momentum.spaces

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** One-shot bridge: resolves a suspendCancellableCoroutine from the SdpObserver create callbacks. */
class CreateSdpObserver internal constructor(private val cont: CancellableContinuation<SessionDescription>) : SdpObserver {
    /**
     * The isActive check skips a continuation that is already cancelled or resumed, since resuming
     * it again throws.
     */
    override fun onCreateSuccess(s: SessionDescription) { if (cont.isActive) cont.resume(s) }
    override fun onCreateFailure(s: String) { if (cont.isActive) cont.resumeWithException(Exception(s)) }
    /**
     * Set callbacks are ignored here; SetSdpObserver handles those.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(s: String) {}
}
