/*
 * Bridges WebRTC set-description callbacks to a suspended coroutine, resuming it with Unit on
 * success or with an exception carrying the failure text.
 */
package app.momentum.spaces

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SetSdpObserver internal constructor(private val cont: CancellableContinuation<Unit>) : SdpObserver {
    /**
     * The isActive guard avoids resuming a cancelled or already-resumed continuation, which would
     * throw.
     */
    override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
    override fun onSetFailure(s: String) { if (cont.isActive) cont.resumeWithException(Exception(s)) }
    override fun onCreateSuccess(s: SessionDescription) {}
    override fun onCreateFailure(s: String) {}
}
