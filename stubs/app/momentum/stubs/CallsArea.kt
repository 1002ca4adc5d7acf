// Test stand-in for the Core backend (not the real service): call signalling (1:1 and group rooms), ICE and call history.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** One signal waiting for [to]; [room] is set for a group room's signals. */
class CallSignal(val seq: Long, val callId: String, val from: String, val to: String, val kind: String, val video: Boolean, val payload: JSONObject, val room: String? = null)

/** A 1:1 call as the signals told it: offered, answered, hung up (and by whom). */
class CallRecord(val id: String, val caller: String, val callee: String, val video: Boolean, val at: Long) {
    var answeredAt = 0L
    var endedAt = 0L
    var endedBy = ""
}

/** A group call: member route → invited, joined or left. */
class CallRoom(val id: String, val groupId: String, val name: String, val video: Boolean, val members: LinkedHashMap<String, String>) {
    var state = "active"
}

class CallsData {
    val signals = mutableListOf<CallSignal>()
    val calls = LinkedHashMap<String, CallRecord>()
    val rooms = LinkedHashMap<String, CallRoom>()
    private var seq = 0L

    fun load(seed: JSONObject, state: StandInState) {
        signals.clear()
        calls.clear()
        rooms.clear()
        seq = 0L
    }

    /** Queues a signal for [to] and keeps the call's record up to date (what `POST /api/signals` does; tests ring with it too). */
    fun signal(state: StandInState, callId: String, from: String, to: String, kind: String, video: Boolean, payload: JSONObject, room: String? = null): CallSignal {
        if (room == null && kind == "offer") calls.getOrPut(callId) { CallRecord(callId, from, to, video, state.now()) }
        calls[callId]?.takeIf { room == null }?.let { record ->
            when (kind) {
                "answer" -> if (record.answeredAt == 0L) record.answeredAt = state.now()
                "hangup" -> if (record.endedAt == 0L) { record.endedAt = state.now(); record.endedBy = from }
            }
        }
        return CallSignal(++seq, callId, from, to, kind, video, payload, room).also { signals += it }
    }

    companion object {
        val KINDS = setOf("offer", "answer", "candidate", "media", "hangup")
    }
}

/** The signals relay, ICE servers, group call rooms and each user's call history. */
fun Routes.callsArea(state: StandInState) {
    fun signalJson(s: CallSignal) = JSONObject().put("seq", s.seq).put("callId", s.callId).put("kind", s.kind)
        .put("payload", s.payload).put("from", s.from).put("video", s.video)
    fun roomMembers(r: CallRoom) = JSONArray(r.members.map { (number, st) -> JSONObject().put("number", number).put("state", st) })
    fun roomJson(r: CallRoom) = JSONObject().put("id", r.id).put("state", r.state).put("members", roomMembers(r))
    fun roomOf(call: Call): Pair<User, CallRoom> {
        val me = call.user()
        val room = state.calls.rooms[call.param(1)]?.takeIf { me.number in it.members }
            ?: throw Refusal(403, "You're not in this call.", "not_member")
        return me to room
    }
    fun kind(call: Call) = call.text("kind").takeIf { it in CallsData.KINDS } ?: throw Refusal(400, "Unknown signal.", "bad_request")

    // The servers a phone may use to connect: a STUN address on the stand-in's own host.
    get("/api/ice") { call ->
        call.user()
        val host = call.exchange.localAddress.address.hostAddress
        Reply.json(JSONObject().put("iceServers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:$host:3478"))))
            .put("forceRelay", false))
    }

    post("/api/signals") { call ->
        val me = call.user()
        val to = state.userByRoute(call.text("to"))?.takeIf { it.visible && it.id != me.id }
            ?: throw Refusal(404, "No one has that number.", "not_found")
        state.calls.signal(state, call.text("callId"), me.number, to.number, kind(call), call.body.optBoolean("video"),
            call.body.optJSONObject("payload") ?: JSONObject())
        Reply.json()
    }

    get("/api/signals") { call ->
        val me = call.user()
        val after = call.query["after"]?.toLongOrNull() ?: 0L
        val mine = state.calls.signals.filter { it.room == null && it.to == me.number && it.seq > after }
        Reply.json(JSONObject().put("signals", JSONArray(mine.map(::signalJson))))
    }

    // Newest first; the outcome as each side saw it.
    get("/api/account-call-history") { call ->
        val me = call.user()
        val rows = state.calls.calls.values.filter { me.number == it.caller || me.number == it.callee }.sortedByDescending { it.at }.map { c ->
            val incoming = c.callee == me.number
            val peer = if (incoming) c.caller else c.callee
            val outcome = when {
                c.answeredAt > 0 -> "Completed"
                c.endedAt > 0 && c.endedBy == c.callee -> "Declined"
                incoming -> "Missed"
                else -> "Not answered"
            }
            val seconds = if (c.answeredAt > 0 && c.endedAt > 0) (c.endedAt - c.answeredAt) / 1000 else 0L
            JSONObject().put("id", c.id).put("peer", peer).put("name", state.userByRoute(peer)?.name ?: "Momentum member")
                .put("incoming", incoming).put("video", c.video).put("at", c.at).put("seconds", seconds).put("outcome", outcome)
        }
        Reply.json(JSONObject().put("calls", JSONArray(rows)))
    }

    // A group call: the caller joins, the chosen members (up to 3) are invited.
    post("/api/groups/([0-9a-f-]{36})/calls") { call ->
        val me = call.user()
        val group = state.inbox.groups[call.param(1)]?.takeIf { me.number in it.members }
            ?: throw Refusal(403, "You're not in this group.", "not_member")
        val invited = StandInState.strings(call.body.optJSONArray("members")).distinct().filter { it != me.number }
        if (invited.size !in 1..3) throw Refusal(400, "Group calls hold up to 4 people.", "too_many")
        if (invited.any { it !in group.members }) throw Refusal(400, "Everyone in a group call must be in the group.", "not_member")
        val members = LinkedHashMap<String, String>().apply { put(me.number, "joined"); invited.forEach { put(it, "invited") } }
        val room = CallRoom(StandInState.newId(), group.id, group.name, call.body.optBoolean("video"), members)
        state.calls.rooms[room.id] = room
        Reply.json(JSONObject().put("room", roomJson(room)))
    }

    get("/api/rooms/pending") { call ->
        val me = call.user()
        val rooms = state.calls.rooms.values.filter { it.state == "active" && it.members[me.number] == "invited" }.map { r ->
            JSONObject().put("id", r.id).put("group_id", r.groupId).put("name", r.name).put("video", r.video).put("members", roomMembers(r))
        }
        Reply.json(JSONObject().put("rooms", JSONArray(rooms)))
    }

    get("/api/rooms/([0-9a-f-]{36})") { call -> Reply.json(JSONObject().put("room", roomJson(roomOf(call).second))) }

    post("/api/rooms/([0-9a-f-]{36})/join") { call ->
        val (me, room) = roomOf(call)
        if (room.state != "active") throw Refusal(409, "This call has ended.", "ended")
        room.members[me.number] = "joined"
        Reply.json(JSONObject().put("room", roomJson(room)))
    }

    // The room ends once no one is left in it.
    post("/api/rooms/([0-9a-f-]{36})/leave") { call ->
        val (me, room) = roomOf(call)
        room.members[me.number] = "left"
        if (room.members.values.none { it == "joined" }) room.state = "ended"
        Reply.json()
    }

    post("/api/rooms/([0-9a-f-]{36})/signals") { call ->
        val (me, room) = roomOf(call)
        val to = call.text("to").takeIf { room.members[it] == "joined" } ?: throw Refusal(403, "They're not in this call.", "not_joined")
        state.calls.signal(state, call.text("callId"), me.number, to, kind(call), call.body.optBoolean("video"),
            call.body.optJSONObject("payload") ?: JSONObject(), room.id)
        Reply.json()
    }

    get("/api/rooms/([0-9a-f-]{36})/signals") { call ->
        val (me, room) = roomOf(call)
        val after = call.query["after"]?.toLongOrNull() ?: 0L
        val mine = state.calls.signals.filter { it.room == room.id && it.to == me.number && it.seq > after }
        Reply.json(JSONObject().put("signals", JSONArray(mine.map(::signalJson))))
    }
}
