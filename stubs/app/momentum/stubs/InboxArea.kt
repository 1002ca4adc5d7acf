// Test stand-in for the Core backend (not the real service): direct messages between routes, and the group list.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** One message between two routes (user numbers). Its seq is its time `at` (kept unique). */
class Message(
    val id: String,
    val clientId: String,
    val from: String,
    val to: String,
    val type: String,
    val content: String,
    val at: Long,
) {
    val seq: Long get() = at
}

/** A group chat: members are routes; its messages have `to` = the group id. */
class ChatGroup(val id: String, var name: String, var admin: String, val members: MutableList<String>, val createdAt: Long)

class InboxData {
    val messages = mutableListOf<Message>()
    val groups = LinkedHashMap<String, ChatGroup>()
    private var last = 0L

    fun stamp(now: Long): Long = maxOf(now, last + 1).also { last = it }

    /** Seed: `messages: [{from, to (user ids), text, minutesAgo}]`. */
    fun load(seed: JSONObject, state: StandInState) {
        messages.clear()
        groups.clear()
        last = 0L
        val list = seed.optJSONArray("messages") ?: JSONArray()
        val seeded = (0 until list.length()).map { list.getJSONObject(it) }.sortedByDescending { it.optLong("minutesAgo") }
        for (m in seeded) {
            messages += Message(
                StandInState.newId(), StandInState.newId(), state.seedUser(m.getString("from")).number,
                state.seedUser(m.getString("to")).number, "text", m.getString("text"),
                stamp(state.now() - m.optLong("minutesAgo") * 60_000),
            )
        }
    }

    companion object {
        const val PAGE = 50
        const val TEXT_LIMIT = 4000
        val IMAGE = Regex("data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=]+")
    }
}

internal fun StandInState.userByRoute(route: String): User? = users.values.firstOrNull { it.number == route }

internal fun StandInState.messageJson(me: User, m: Message): JSONObject = JSONObject()
    .put("id", m.id).put("clientId", m.clientId).put("seq", m.seq).put("mine", m.from == me.number).put("from", m.from)
    .put("name", userByRoute(m.from)?.name ?: "Momentum member").put("type", m.type).put("content", m.content).put("at", m.at)

/** The conversation list (DMs and groups), a DM thread, and sending a DM. */
fun Routes.inboxArea(state: StandInState) {
    fun preview(m: Message) = if (m.type == "image") "Photo" else m.content

    // One row per peer I have messages with, newest first.
    get("/api/conversations") { call ->
        val me = call.user()
        val latest = LinkedHashMap<String, Message>()
        state.inbox.messages.filter { it.from == me.number || it.to == me.number }.sortedBy { it.seq }.forEach {
            latest[if (it.from == me.number) it.to else it.from] = it
        }
        val rows = latest.entries.sortedByDescending { it.value.at }.map { (peer, m) ->
            val user = state.userByRoute(peer)
            JSONObject().put("peer", peer).put("name", user?.takeIf { it.visible }?.name ?: "Momentum member")
                .put("identity", JSONObject().put("activeId", user?.momentumId ?: "")).put("last", preview(m)).put("at", m.at)
        }
        Reply.json(JSONObject().put("conversations", JSONArray(rows)))
    }

    get("/api/groups") { call ->
        val me = call.user()
        val rows = state.inbox.groups.values.filter { me.number in it.members }.map { g ->
            val last = state.inbox.messages.filter { it.to == g.id }.maxByOrNull { it.seq }
            JSONObject().put("id", g.id).put("name", g.name).put("last", last?.let(::preview) ?: "Group created")
                .put("at", last?.at ?: g.createdAt)
        }.sortedByDescending { it.getLong("at") }
        Reply.json(JSONObject().put("groups", JSONArray(rows)))
    }

    // `after` = everything newer (the poll); else the newest page, or the page older than `before`. Cursors are seqs.
    get("/api/messages") { call ->
        val me = call.user()
        val peer = call.query["peer"]?.takeIf { state.userByRoute(it) != null }
            ?: throw Refusal(404, "No one has that number.", "not_found")
        val thread = state.inbox.messages.filter {
            (it.from == me.number && it.to == peer) || (it.from == peer && it.to == me.number)
        }.sortedBy { it.seq }
        val after = call.query["after"]?.toLongOrNull()
        val body = JSONObject()
        if (after != null) {
            body.put("messages", JSONArray(thread.filter { it.seq > after }.map { state.messageJson(me, it) }))
        } else {
            val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
            val older = thread.filter { it.seq < before }
            body.put("messages", JSONArray(older.takeLast(InboxData.PAGE).map { state.messageJson(me, it) }))
                .put("hasMore", older.size > InboxData.PAGE)
        }
        Reply.json(body)
    }

    // A text or photo (data URL) message to a route; the same clientId from the same sender gives back the message already sent.
    post("/api/messages") { call ->
        val me = call.user()
        val clientId = call.text("clientId")
        state.inbox.messages.firstOrNull { it.from == me.number && it.clientId == clientId }?.let {
            return@post Reply.json(JSONObject().put("message", state.messageJson(me, it)))
        }
        val to = call.text("to")
        val peer = state.userByRoute(to)?.takeIf { it.visible } ?: throw Refusal(404, "No one has that number.", "not_found")
        if (peer.id == me.id) throw Refusal(400, "You can't message yourself.", "bad_request")
        val type = call.body.optString("type", "text")
        val content = call.text("content")
        when (type) {
            "text" -> if (content.length > InboxData.TEXT_LIMIT) throw Refusal(400, "Messages can be up to ${InboxData.TEXT_LIMIT} characters.", "too_long")
            "image" -> if (!InboxData.IMAGE.matches(content)) throw Refusal(400, "That photo can't be sent.", "bad_image")
            // Files come from chunked uploads, which this stand-in doesn't hold yet.
            "file" -> throw Refusal(400, "That file wasn't uploaded.", "file_unknown")
            else -> throw Refusal(400, "Unsupported message.", "bad_request")
        }
        val message = Message(StandInState.newId(), clientId, me.number, peer.number, type, content, state.inbox.stamp(state.now()))
        state.inbox.messages += message
        Reply.json(JSONObject().put("message", state.messageJson(me, message)))
    }
}
