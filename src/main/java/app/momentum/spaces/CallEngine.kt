/*
 * Runs at most one call at a time, either one-to-one or a group room, over WebRTC, and exposes its
 * progress as Compose state for a UI to read. An outgoing call goes through start or startGroup,
 * then prepare (which resets state and arms a 45-second timeout), then setup (ICE servers,
 * factory, audio routing, camera), then offer (which builds a Link per peer). Incoming one-to-one
 * calls arrive through handle and group rooms through pollRooms, and accept answers or joins them.
 * All signals leave through one ordered outbox. The id works as a current-call token: async steps
 * capture it and compare it after each suspension, so results from a call that has since ended are
 * dropped.
 */
package app.momentum.spaces

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.momentum.account.CoreError
import app.momentum.account.objects
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Outbox delivery, the timeout, stats polling and every WebRTC or camera callback run as
 * coroutines on scope, so state changes from those sources happen there rather than on the WebRTC
 * callback threads.
 */
class CallEngine(private val context: Context, private val api: CallApi, internal val scope: CoroutineScope) {
    /**
     * An empty id means idle; start, startGroup and later all do nothing or return early while a
     * call is or isn't active accordingly.
     */
    var id by mutableStateOf(""); private set
    var peer by mutableStateOf(""); private set
    var title by mutableStateOf(""); private set
    /**
     * A non-empty groupId marks a group room. It picks room signal endpoints, makes end leave the
     * room instead of sending hangup, lowers the video bitrate cap, and makes a negotiation
     * failure drop one peer instead of ending the call.
     */
    var groupId by mutableStateOf(""); private set
    var members by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var video by mutableStateOf(false); private set
    var incoming by mutableStateOf(false); private set
    var state by mutableStateOf(""); internal set
    var error by mutableStateOf(""); internal set
    var muted by mutableStateOf(false); private set
    var cameraOn by mutableStateOf(true); private set
    var frontCamera by mutableStateOf(true); internal set
    var speaker by mutableStateOf(false); private set
    var localVideo by mutableStateOf<VideoTrack?>(null); private set
    var remoteVideos by mutableStateOf(mapOf<String, VideoTrack>()); internal set
    var remoteCamera by mutableStateOf(mapOf<String, Boolean>()); private set
    var metrics by mutableStateOf(""); internal set
    var quality by mutableStateOf("Connecting"); internal set
    var elapsed by mutableStateOf(0L); private set
    /**
     * Receives a history entry from record: one "Ringing" entry from prepare, then one with the
     * final outcome from close.
     */
    var onRecord: ((JSONObject) -> Unit)? = null
    /**
     * Keeps the call's direction after accept clears incoming, so close can still label an
     * unconnected incoming call "Missed".
     */
    private var wasIncoming = false
    /**
     * self is set only by startGroup and pollRooms and is used to skip the user's own member
     * entry. connectedAt stays 0 until a connection is made, and both the timeout and the
     * "Completed" outcome depend on that.
     */
    private var self = ""; private var startedAt = 0L; internal var connectedAt = 0L

    // ICE candidates that arrive before their peer connection exists are parked in `early`.
    val egl = EglBase.create(); private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds one Link per remote number, so a one-to-one call has at most one. Candidates parked in
     * early move into that Link's remote list when link creates it.
     */
    internal val links = mutableMapOf<String, Link>(); private val early = mutableMapOf<String, MutableList<IceCandidate>>()
    /**
     * ready is true only from the end of setup until close. handleMedia answers offers and
     * pollRooms reads room signals only while it is set.
     */
    private var factory: PeerConnectionFactory? = null; private var rtc: PeerConnection.RTCConfiguration? = null; private var ready = false
    private var audioSource: AudioSource? = null; private var audioTrack: AudioTrack? = null; private var videoSource: VideoSource? = null
    /**
     * starting blocks overlapping start, startGroup and accept calls. previousMode and
     * previousSpeaker are captured in setup, and audioConfigured makes close restore them only
     * when they were actually saved.
     */
    private var capturer: CameraVideoCapturer? = null; private var texture: SurfaceTextureHelper? = null; private var starting = false; private var previousMode = 0; private var previousSpeaker = false; private var audioConfigured = false
    /**
     * cursor is the seq of the last room signal handled, and prepare resets it to 0. initial keeps
     * an incoming one-to-one offer's payload until accept answers it.
     */
    internal var timeoutJob: Job? = null; private var statsJob: Job? = null; private var initial: JSONObject? = null; private var cursor = 0L
    /**
     * Call id, room flag and video flag are captured at enqueue time, so a queued signal still
     * targets the call it was made for even if id changes before delivery.
     */
    private data class Outgoing(val callId: String, val room: Boolean, val to: String, val video: Boolean, val kind: String, val payload: JSONObject, val done: CompletableDeferred<Unit>)
    /**
     * The consumer in init handles failures itself. For a non-media signal of the current call, a
     * 403 from a room drops only that peer; any other failure sets error and ends the call. Failed
     * "media" signals are ignored.
     */
    private val outbox = Channel<Outgoing>(Channel.UNLIMITED)
    // Delivers queued signals one at a time, in order.
    init { scope.launch { for (one in outbox) try { api.request(if (one.room) "/api/rooms/${one.callId}/signals" else "/api/signals", obj("callId" to one.callId, "to" to one.to, "video" to one.video, "kind" to one.kind, "payload" to one.payload)); one.done.complete(Unit) } catch (e: Exception) { one.done.completeExceptionally(e); if (id == one.callId && one.kind != "media") if (one.room && e is CoreError && e.status == 403) removeLink(one.to) else { error = e.message ?: "Call connection failed."; end() } } } }
    /**
     * Suspends until the server request for this signal has finished, and rethrows its failure to
     * the caller through done.
     */
    private suspend fun send(to: String, kind: String, payload: JSONObject) { val done = CompletableDeferred<Unit>(); outbox.send(Outgoing(id, groupId.isNotEmpty(), to, video, kind, payload, done)); done.await() }
    /**
     * Fire-and-forget: nothing is queued while idle, and failures surface only through the outbox
     * consumer's handling.
     */
    internal fun later(to: String, kind: String, payload: JSONObject) { if (id.isNotEmpty()) outbox.trySend(Outgoing(id, groupId.isNotEmpty(), to, video, kind, payload, CompletableDeferred())) }
    internal fun record(outcome: String) { if (id.isBlank()) return; onRecord?.invoke(obj("id" to id, "peer" to peer, "group" to groupId.isNotEmpty(), "video" to video, "incoming" to wasIncoming, "at" to startedAt, "outcome" to outcome, "seconds" to elapsed)) }
    /**
     * Speaker defaults to on for video calls. Trace of the timeout: 45 s after prepare, with
     * connectedAt still 0, incoming is cleared first. end then passes no outcome, so close records
     * "Missed" for an incoming call, and "Not answered" otherwise, because error is set only after
     * end returns.
     */
    private fun prepare(callId: String, other: String, name: String, withVideo: Boolean, room: String = "", fromIncoming: Boolean = false) { id = callId; peer = other; title = name; groupId = room; video = withVideo; incoming = fromIncoming; wasIncoming = fromIncoming; error = ""; metrics = ""; quality="Connecting"; muted = false; cameraOn = withVideo; frontCamera = true; speaker = withVideo; cursor = 0; startedAt = System.currentTimeMillis(); connectedAt = 0; elapsed = 0; record("Ringing"); timeoutJob?.cancel(); timeoutJob = scope.launch { delay(45_000); if (connectedAt == 0L) { incoming = false; end(); error = "No answer. Please try again." } } }

    /**
     * Returns silently if a call exists or a start is in progress. The new id is captured as
     * active for the staleness checks below.
     */
    suspend fun start(other: String, withVideo: Boolean, name: String = other) { if (id.isNotEmpty() || starting) return; starting = true; val callId = UUID.randomUUID().toString(); prepare(callId, other, name, withVideo); state = "Calling…"; val active = id
        // If the call was replaced or ended while setup ran, no offer is sent. A failure ends the
        // call only if it is still the same call, so a stale attempt cannot end a newer one.
        try { setup(); if (id != active) return; offer(other); state = "Ringing…" } catch (e: Exception) { if (id == active) { error = e.message ?: "Could not start call."; end() } } finally { starting = false }
    }

    suspend fun startGroup(group: JSONObject, selected: List<String>, withVideo: Boolean, myNumber: String) { if (id.isNotEmpty() || starting) return; starting = true; self = myNumber
        // The room is created on the server before prepare, so the call id is the room id. If that
        // request fails, id is still empty and end returns at once, leaving only the error text.
        try { val created = api.request("/api/groups/${group.getString("id")}/calls", obj("video" to withVideo, "members" to JSONArray(selected))); val room = created.getJSONObject("room"); prepare(room.getString("id"), group.getString("id"), group.getString("name"), withVideo, group.getString("id")); members = objects(room.getJSONArray("members")); state = "Waiting for people…"; setup() } catch (e: Exception) { error = e.message ?: "Could not start group call."; end() } finally { starting = false }
    }

    /**
     * Has two modes. During a group call it refreshes the room and processes its signals; while
     * idle it looks for a pending room to ring. A 403 or 409 closes locally without sending a
     * leave request.
     */
    suspend fun pollRooms(myNumber: String) { self = myNumber
        if (id.isNotEmpty()) {
            if (groupId.isEmpty()) return; val active = id
            val room = try { api.request("/api/rooms/$active").getJSONObject("room") } catch (e: CoreError) { if (e.status == 403 || e.status == 409) { close(); return }; throw e }; if (id != active) return; val roomMembers = objects(room.getJSONArray("members")); members = roomMembers
            val me = roomMembers.firstOrNull { it.getString("number") == self }
            // Closes when the room is no longer active, or when the user's own state is neither
            // invited nor joined. A missing own entry makes me null, which also counts as not in
            // the list.
            if (room.getString("state") != "active" || me?.optString("state") !in listOf("invited","joined")) { close(); return }
            // Drops links to anyone who is no longer joined.
            val joined = roomMembers.filter { it.getString("state") == "joined" }.map { it.getString("number") }.toSet(); links.keys.filter { it !in joined }.forEach(::removeLink)
            // Runs only after accept or start and after setup. It ends the call when no one else
            // is joined or invited. cursor advances after each handled signal, so the next poll
            // asks only for later ones.
            if (!incoming && ready) { if (roomMembers.isEmpty()) { end(); return }; if (roomMembers.none { it.getString("number") != this.self && it.getString("state") in listOf("joined","invited") }) { end(); return }; val signals = api.request("/api/rooms/$active/signals?after=$cursor").getJSONArray("signals"); for (signal in objects(signals)) { if (id != active) return; handleMedia(signal.getString("from"), signal.getString("kind"), signal.getJSONObject("payload")); cursor = signal.getLong("seq") } }
            return
        }
        // Only the first pending room is taken, and it is presented as incoming, using the group
        // id as both peer and room.
        val room = objects(api.request("/api/rooms/pending").getJSONArray("rooms")).firstOrNull() ?: return; prepare(room.getString("id"), room.getString("group_id"), room.getString("name"), room.getBoolean("video"), room.getString("group_id"), true); members = objects(room.getJSONArray("members")); state = "Incoming group ${if (video) "video" else "voice"} call"
    }

    /**
     * Handles one-to-one signals. An offer that arrives while idle becomes an incoming ring; one
     * that arrives while busy is dropped with no reply.
     */
    suspend fun handle(s: JSONObject) { val callId = s.getString("callId"); val kind = s.getString("kind"); val p = s.getJSONObject("payload")
        if (kind == "offer") { if (id.isNotEmpty()) return; val from = s.getString("from"); prepare(callId, from, from, s.getBoolean("video"), fromIncoming = true); initial = p; state = "Incoming ${if (video) "video" else "voice"} call"; return }
        // Ignores signals for other calls and everything during a group room, since room signals
        // come in through pollRooms.
        if (callId != id || groupId.isNotEmpty()) return
        if (kind == "hangup") { close(); return }
        handleMedia(s.getString("from"), kind, p)
    }

    /**
     * Group calls keep the group name as their title.
     */
    fun resolveTitle(name: String) { if (groupId.isEmpty()) title = name }

    /**
     * incoming is cleared before setup, so a later failure ends the call with an outcome from
     * close rather than "Declined".
     */
    suspend fun accept() { if (!incoming || starting) return; starting = true; val active = id; incoming = false; state = "Connecting…"
        // In a group, the user joins and then offers to every member already joined. Members who
        // join later offer to the user, and handleMedia answers them. A one-to-one call answers
        // the stored offer.
        try { setup(); if (id == active) if (groupId.isNotEmpty()) { val joined = api.request("/api/rooms/$active/join", obj()).getJSONObject("room"); members = objects(joined.getJSONArray("members")); members.filter { it.getString("number") != self && it.getString("state") == "joined" }.forEach { offer(it.getString("number")) } } else answer(peer, initial ?: kotlin.error("Call offer is missing.")) } catch (e: Exception) { if (id == active) { error = e.message ?: "Could not accept call."; end() } } finally { starting = false }
    }

    /**
     * The stale check throws java.util.concurrent.CancellationException, which is an Exception.
     * Callers catch it but skip ending, because id no longer matches active.
     */
    private suspend fun setup() { val active = id; val ice = api.request("/api/ice"); if (id != active) throw CancellationException()
        // An ICE server's urls may be a JSON array or a single string.
        val servers = objects(ice.getJSONArray("iceServers")).map { val urls = it.optJSONArray("urls")?.let { a -> (0 until a.length()).map(a::getString) } ?: listOf(it.getString("urls")); PeerConnection.IceServer.builder(urls).setUsername(it.optString("username")).setPassword(it.optString("credential")).createIceServer() }
        // The factory is built once per engine, reused across calls, and released only in dispose.
        if (factory == null) { PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()); factory = PeerConnectionFactory.builder().setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)).setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext)).createPeerConnectionFactory() }
        // forceRelay limits ICE to relay candidates.
        rtc = PeerConnection.RTCConfiguration(servers).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN; if (ice.optBoolean("forceRelay")) iceTransportsType = PeerConnection.IceTransportsType.RELAY }
        previousMode = audio.mode; previousSpeaker = audio.isSpeakerphoneOn; audioConfigured = true; audio.mode = AudioManager.MODE_IN_COMMUNICATION; audio.isSpeakerphoneOn = speaker
        audioSource = factory!!.createAudioSource(MediaConstraints()); audioTrack = factory!!.createAudioTrack("audio", audioSource).apply { setEnabled(true) }
        // Prefers the front camera, then any camera, and fails if there is none. Capture runs at
        // 1280x720 and 30 fps.
        if (video) { val enumerator = Camera2Enumerator(context); val device = enumerator.deviceNames.firstOrNull(enumerator::isFrontFacing) ?: enumerator.deviceNames.firstOrNull() ?: kotlin.error("No camera available."); frontCamera = enumerator.isFrontFacing(device); capturer = enumerator.createCapturer(device, null) ?: kotlin.error("Camera unavailable."); texture = SurfaceTextureHelper.create("MomentumCamera", egl.eglBaseContext); videoSource = factory!!.createVideoSource(false); capturer!!.initialize(texture, context, videoSource!!.capturerObserver); capturer!!.startCapture(1280, 720, 30); localVideo = factory!!.createVideoTrack("video", videoSource).apply { setEnabled(true) } }
        // Refreshes the call timer and media stats every two seconds.
        ready = true; statsJob?.cancel(); statsJob = scope.launch { while (isActive) { delay(2_000); elapsed = if (connectedAt > 0) (System.currentTimeMillis() - connectedAt) / 1000 else 0; gatherStats() } }
    }

    /**
     * Returns the existing Link for a peer if there is one. Callbacks carry the captured call id
     * so that their handlers can spot a stale call. Video senders favour frame rate over
     * resolution, with a cap of 2.5 Mbps one-to-one or 1.2 Mbps in a group.
     */
    private fun link(other: String): Link { links[other]?.let { return it }; val active = id; val pc = factory!!.createPeerConnection(rtc!!, object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) = scope.launch { IceCandidateUpdate(this@CallEngine, active, other, c).run() }.let{}
        override fun onTrack(t: RtpTransceiver) = scope.launch { TrackUpdate(this@CallEngine, active, t, other).run() }.let{}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) = scope.launch { IceConnectionChange(this@CallEngine, active, s, other).run() }.let{}
        override fun onIceConnectionReceivingChange(v: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(c: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddStream(s: MediaStream) {}
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
    }) ?: kotlin.error("Could not create media connection."); val record = Link(pc); links[other] = record; record.remote += early.remove(other).orEmpty(); pc.addTrack(audioTrack, listOf("momentum")); localVideo?.let { val sender = pc.addTrack(it, listOf("momentum")); sender.setParameters(sender.parameters.apply { degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE; encodings.forEach { e -> e.maxBitrateBps = if (groupId.isEmpty()) 2_500_000 else 1_200_000; e.maxFramerate = 30; e.scaleResolutionDownBy = 1.0 } }) }; return record }

    /**
     * Order matters: the local description is set, then the offer is sent and awaited, and only
     * then is localReady set and the held local candidates flushed.
     */
    private suspend fun offer(other: String) { val record = link(other); val sdp = createSdp(record, false); setSdp(record, sdp, true); send(other, "offer", obj("type" to "offer", "sdp" to sdp.description)); record.localReady = true; flush(other, record) }
    /**
     * The remote offer is applied first, which also adds any candidates parked for this peer,
     * before the answer is created.
     */
    private suspend fun answer(other: String, offer: JSONObject) { val record = link(other); setRemote(record, SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp"))); val sdp = createSdp(record, true); setSdp(record, sdp, true); send(other, "answer", obj("type" to "answer", "sdp" to sdp.description)); record.localReady = true; flush(other, record) }
    /**
     * An offer is answered only once setup is done and only when no link to that peer exists, so
     * duplicate offers are dropped. A candidate goes to the early list if there is no link yet, to
     * the link's remote list if the remote description is not yet set, and straight to the
     * connection otherwise. sdpMid defaults to "0".
     */
    private suspend fun handleMedia(from: String, kind: String, p: JSONObject) { try { when (kind) { "offer" -> if (ready && from !in links) answer(from, p); "answer" -> links[from]?.let { setRemote(it, SessionDescription(SessionDescription.Type.ANSWER, p.getString("sdp"))) }; "candidate" -> { val candidate = IceCandidate(p.optString("sdpMid", "0"), p.getInt("sdpMLineIndex"), p.getString("candidate")); val record = links[from]; if (record == null) early.getOrPut(from){ mutableListOf() }.add(candidate) else if (record.remoteReady) record.pc.addIceCandidate(candidate) else record.remote += candidate }; "media" -> remoteCamera += (from to p.optBoolean("cameraOn", true)); "hangup" -> removeLink(from) } } catch (e: Exception) { error = e.message ?: "Media negotiation failed."; if (groupId.isEmpty()) end() else removeLink(from) } }
    /**
     * Sends each held local candidate through the outbox and empties the list.
     */
    private fun flush(other: String, record: Link) { record.local.forEach { later(other, "candidate", it) }; record.local.clear() }
    /**
     * Bridges WebRTC's callback API to a coroutine, suspending until the observer resumes c.
     */
    private suspend fun createSdp(record: Link, isAnswer: Boolean) = suspendCancellableCoroutine<SessionDescription> { c -> val observer: SdpObserver = CreateSdpObserver(c); if (isAnswer) record.pc.createAnswer(observer, MediaConstraints()) else record.pc.createOffer(observer, MediaConstraints()) }
    private suspend fun setSdp(record: Link, sdp: SessionDescription, local: Boolean) = suspendCancellableCoroutine<Unit> { c -> val observer: SdpObserver = SetSdpObserver(c); if (local) record.pc.setLocalDescription(observer, sdp) else record.pc.setRemoteDescription(observer, sdp) }
    /**
     * Candidates received before the remote description are added once it is set, and remoteReady
     * then routes later ones directly.
     */
    private suspend fun setRemote(record: Link, sdp: SessionDescription) { setSdp(record, sdp, false); record.remoteReady = true; record.remote.forEach { record.pc.addIceCandidate(it) }; record.remote.clear() }

    /**
     * Iterates a copy of links because they can change while stats are pending. Example text:
     * "video: 5000 bytes, 120 frames, 1280x720". width comes from the first inbound video entry,
     * or 0 if there is none.
     */
    private fun gatherStats() { val active = id; links.toMap().forEach { (other, record) -> record.pc.getStats { report -> val inbound = report.statsMap.values.filter { it.type == "inbound-rtp" }; val text = inbound.joinToString(" · ") { "${it.members["kind"]}: ${it.members["bytesReceived"]} bytes, ${it.members["framesDecoded"] ?: 0} frames, ${it.members["frameWidth"] ?: 0}x${it.members["frameHeight"] ?: 0}" }; val width = (inbound.firstOrNull { it.members["kind"] == "video" }?.members?.get("frameWidth") as? Number)?.toInt() ?: 0; scope.launch { GatherStatsUpdate(this@CallEngine, active, text, width, other).run() } } } }
    /**
     * Goes only to peers whose offer or answer has already been sent.
     */
    internal fun mediaState() { links.filterValues { it.localReady }.keys.forEach { later(it, "media", obj("cameraOn" to cameraOn, "muted" to muted)) } }
    fun toggleMute() { muted = !muted; audioTrack?.setEnabled(!muted); mediaState() }
    fun toggleCamera() { cameraOn = !cameraOn; localVideo?.setEnabled(cameraOn); mediaState() }
    fun toggleSpeaker() { speaker = !speaker; @Suppress("DEPRECATION") run { audio.isSpeakerphoneOn = speaker } }
    /**
     * Does nothing when there is no capturer, as in a voice call.
     */
    fun flipCamera() { capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler { override fun onCameraSwitchDone(front: Boolean) = scope.launch { CameraSwitchDone(this@CallEngine, front).run() }.let{}; override fun onCameraSwitchError(e: String) = scope.launch { CameraSwitchError(this@CallEngine, e).run() }.let {} }) }
    fun clearError() { error = "" }

    /**
     * Notifies the others first. For a room the leave request runs in the background and its
     * failure is ignored.
     */
    fun end() { val active = id; if (active.isEmpty()) return
        if (groupId.isNotEmpty()) scope.launch { runCatching { api.request("/api/rooms/$active/leave", obj()) } } else later(peer, "hangup", obj("reason" to "ended"))
        // A call still ringing on this side is recorded as "Declined".
        close(if (incoming) "Declined" else null) }

    /**
     * Closes and disposes the peer connection and clears every trace of the peer.
     */
    internal fun removeLink(other: String) { remoteVideos -= other; remoteCamera -= other; links.remove(other)?.let { it.pc.close(); it.pc.dispose() }; early.remove(other) }
    /**
     * Outcome precedence: connected gives "Completed", then incoming gives "Missed", then an error
     * gives "Failed", else "Not answered". record runs before id is cleared because it returns
     * early on a blank id.
     */
    private fun close(outcome: String? = null) { record(outcome ?: if (connectedAt > 0) "Completed" else if (wasIncoming) "Missed" else if (error.isNotBlank()) "Failed" else "Not answered"); id = ""; incoming = false; state = ""; ready = false; timeoutJob?.cancel(); statsJob?.cancel(); links.keys.toList().forEach(::removeLink); early.clear(); localVideo = null; remoteVideos = emptyMap(); remoteCamera = emptyMap()
        // A failure in stopCapture is swallowed so that the remaining sources are still released.
        try { capturer?.stopCapture() } catch (e: Exception) {}; capturer?.dispose(); capturer = null; audioTrack?.dispose(); audioTrack = null; audioSource?.dispose(); audioSource = null; videoSource?.dispose(); videoSource = null; texture?.dispose(); texture = null
        if (audioConfigured) { audio.mode = previousMode; @Suppress("DEPRECATION") run { audio.isSpeakerphoneOn = previousSpeaker }; audioConfigured = false }
        initial = null; members = emptyList(); groupId = "" }

    /**
     * Ends any call, then releases the factory and EGL and closes the outbox, which stops its
     * consumer loop.
     */
    fun dispose() { end(); factory?.dispose(); egl.release(); outbox.close() }
    /**
     * Per-peer negotiation state: remote holds incoming candidates until remoteReady, and local
     * holds outgoing ones until flush.
     */
    internal class Link(val pc: PeerConnection) { var localReady = false; var remoteReady = false; var connected = false; val remote = mutableListOf<IceCandidate>(); val local = mutableListOf<JSONObject>() }
}

/** A JSON object of the given fields, as signals and records are sent. */
internal fun obj(vararg fields: Pair<String, Any?>): JSONObject = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }

/** The objects of a JSON array, in order. */
internal fun objects(array: JSONArray): List<JSONObject> = array.objects()
