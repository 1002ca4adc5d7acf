package app.momentum.spaces

import org.webrtc.IceCandidate

internal class IceCandidateUpdate(
    private val engine: CallEngine,
    private val active: String,
    private val other: String,
    private val c: IceCandidate?,
) : Runnable {
    override fun run() {
        // Callbacks from an ended or replaced call are ignored, as are peers whose link is already
        // gone.
        if (engine.id != active) return
        val e = engine.links[other] ?: return
        // A null candidate throws here.
        val cand = obj("candidate" to c!!.sdp, "sdpMid" to c.sdpMid, "sdpMLineIndex" to c.sdpMLineIndex)
        // Candidates found before the local description is ready are queued on the link.
        if (e.localReady) engine.later(other, "candidate", cand) else e.local.add(cand)
    }
}
