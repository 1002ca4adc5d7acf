// Test stand-in for the Core backend (not the real service): direct messages, resolving people, and group chats.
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

/** A chat file: uploaded in chunks by [owner], complete once every declared byte arrived. */
class ChatFileRow(val id: String, val owner: String, val name: String, val size: Long, val forGroup: String?) {
    val chunks = sortedMapOf<Int, ByteArray>()
    var complete = false
    val received: Long get() = chunks.values.sumOf { it.size.toLong() }
    val kind: String get() = InboxData.KINDS[name.substringAfterLast('.', "").lowercase()] ?: "file"
    val mime: String get() = InboxData.MIMES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
}

/** A group chat: members are routes; its messages have `to` = the group id. */
class ChatGroup(val id: String, var name: String, var admin: String, val members: MutableList<String>, val createdAt: Long) {
    /** Set for a My Uni group (a class or staff group of an organisation); such groups are run by [UniChat.admins]. */
    var uni: UniChat? = null
}

/** A My Uni group's settings: who runs it, whether only they may post, its pins; [revision] moves on each change. */
class UniChat(val kind: String, val orgId: String, val className: String?, val admins: MutableList<String>) {
    var announcement = false
    var revision = 1L
    /** Pinned message id → (pinned by route, at). */
    val pins = LinkedHashMap<String, Pair<String, Long>>()
}

class InboxData {
    val messages = mutableListOf<Message>()
    val groups = LinkedHashMap<String, ChatGroup>()
    /** Chat file uploads by upload id (the file keeps that id once complete). */
    val files = LinkedHashMap<String, ChatFileRow>()
    private var last = 0L
    /** Per sender route: when each of their recent messages went out (for the rate limit). */
    val sends = HashMap<String, MutableList<Long>>()

    fun stamp(now: Long): Long = maxOf(now, last + 1).also { last = it }

    /** Seed: `messages: [{from, to (user ids), text, minutesAgo}]`. */
    fun load(seed: JSONObject, state: StandInState) {
        messages.clear()
        groups.clear()
        files.clear()
        sends.clear()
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

    /** Counts a send by [route] at [now]; false once they have sent [RATE] in the last minute. */
    fun allowed(route: String, now: Long): Boolean {
        val recent = sends.getOrPut(route) { mutableListOf() }
        recent.removeAll { it <= now - 60_000 }
        return recent.size < RATE && recent.add(now)
    }

    companion object {
        const val RATE = 30
        const val CHUNK = 262_144
        const val FILE_LIMIT = 25L * 1_048_576
        val KINDS = mapOf("pdf" to "pdf", "docx" to "word", "xlsx" to "excel", "pptx" to "powerpoint", "csv" to "csv", "mp4" to "video")
        val MIMES = mapOf("pdf" to "application/pdf", "csv" to "text/csv", "mp4" to "video/mp4",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
        const val PAGE = 50
        const val TEXT_LIMIT = 4000
        val IMAGE = Regex("data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=]+")
    }
}

internal fun StandInState.userByRoute(route: String): User? = users.values.firstOrNull { it.number == route }

internal fun StandInState.messageJson(me: User, m: Message): JSONObject = JSONObject()
    .put("id", m.id).put("clientId", m.clientId).put("seq", m.seq).put("mine", m.from == me.number).put("from", m.from)
    .put("name", userByRoute(m.from)?.name ?: "Momentum member").put("type", m.type).put("content", m.content).put("at", m.at)
    .also { json -> if (m.type == "file") inbox.files[m.content]?.let { json.put("file", fileJson(it)) } }

internal fun StandInState.myUniJson(me: User, u: UniChat): JSONObject {
    val admin = me.number in u.admins
    return JSONObject().put("kind", u.kind).put("collegeId", u.orgId).put("collegeName", organizations[u.orgId]?.name ?: "College")
        .put("className", u.className ?: JSONObject.NULL).put("archived", false).put("announcement", u.announcement)
        .put("adminPresent", u.admins.isNotEmpty()).put("admins", JSONArray(u.admins.map { userByRoute(it)?.name ?: "Momentum member" }))
        .put("revision", u.revision).put("canPost", admin || !u.announcement)
        .put("canPin", admin).put("canAnnounce", admin).put("canRemove", admin)
}

internal fun fileJson(f: ChatFileRow): JSONObject = JSONObject().put("id", f.id).put("name", f.name).put("mime", f.mime)
    .put("kind", f.kind).put("bytes", f.size).put("url", "/api/v2/media/${f.id}")

/** The id of a complete file [me] uploaded for [forGroup] (null: a direct chat), or a 400. */
internal fun StandInState.sentFile(me: User, content: String, forGroup: String?): String =
    inbox.files[content]?.takeIf { it.complete && it.owner == me.number && it.forGroup == forGroup }?.id
        ?: throw Refusal(400, "That file wasn't uploaded.", "file_unknown")

/** The conversation list (DMs and groups), threads, sending, resolving people, and group admin. */
fun Routes.inboxArea(state: StandInState) {
    fun preview(m: Message) = when (m.type) {
        "image" -> "Photo"
        "file" -> state.inbox.files[m.content]?.name ?: "File"
        else -> m.content
    }

    // One row per peer I have messages with, newest first.
    get("/api/conversations") { call ->
        val me = call.user()
        val latest = LinkedHashMap<String, Message>()
        state.inbox.messages.filter { (it.from == me.number || it.to == me.number) && state.userByRoute(it.to) != null }.sortedBy { it.seq }.forEach {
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
                .put("at", last?.at ?: g.createdAt).also { row -> g.uni?.let { row.put("myUni", state.myUniJson(me, it)) } }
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
        if (!state.inbox.allowed(me.number, state.now())) throw Refusal(429, "You're sending messages too fast. Wait a minute.", "rate_limited")
        val to = call.text("to")
        val peer = state.userByRoute(to)?.takeIf { it.visible } ?: throw Refusal(404, "No one has that number.", "not_found")
        if (peer.id == me.id) throw Refusal(400, "You can't message yourself.", "bad_request")
        val type = call.body.optString("type", "text")
        val content = call.text("content")
        when (type) {
            "text" -> if (content.length > InboxData.TEXT_LIMIT) throw Refusal(400, "Messages can be up to ${InboxData.TEXT_LIMIT} characters.", "too_long")
            "image" -> if (!InboxData.IMAGE.matches(content)) throw Refusal(400, "That photo can't be sent.", "bad_image")
            "file" -> state.sentFile(me, content, null)
            else -> throw Refusal(400, "Unsupported message.", "bad_request")
        }
        val message = Message(StandInState.newId(), clientId, me.number, peer.number, type, content, state.inbox.stamp(state.now()))
        state.inbox.messages += message
        Reply.json(JSONObject().put("message", state.messageJson(me, message)))
    }

    // Someone by Momentum ID, route or profile id; a deletion pending reads as removed.
    post("/api/resolve") { call ->
        call.user()
        val b = call.body
        val user = when {
            b.has("identifier") -> state.userByMomentumId(call.text("identifier"))
            b.has("number") -> state.userByRoute(call.text("number"))
            else -> state.users[call.text("profileId")]
        } ?: throw Refusal(404, "No one has that Momentum ID.", "not_found")
        Reply.json(JSONObject()
            .put("user", JSONObject().put("number", user.number).put("name", user.name).put("profileId", user.id).put("removed", !user.visible))
            .put("identity", JSONObject().put("activeId", user.momentumId)))
    }

    fun groupJson(g: ChatGroup) = JSONObject().put("id", g.id).put("name", g.name).put("admin", g.admin).put("members", JSONArray(g.members.map { route ->
        val u = state.userByRoute(route)
        JSONObject().put("number", route).put("name", u?.name ?: "Momentum member").put("identity", JSONObject().put("activeId", u?.momentumId ?: ""))
    }))
    fun groupName(call: Call) = call.text("name").trim().also {
        if (it.length !in 2..60) throw Refusal(400, "Group names need 2 to 60 characters.", "bad_name")
    }
    fun memberOf(call: Call): Pair<User, ChatGroup> {
        val me = call.user()
        val g = state.inbox.groups[call.param(1)]?.takeIf { me.number in it.members }
            ?: throw Refusal(403, "You're not in this group.", "not_member")
        return me to g
    }
    fun adminOf(call: Call): ChatGroup = memberOf(call).let { (me, g) ->
        if (g.admin != me.number) throw Refusal(403, "Only the admin can change this group.", "not_admin")
        g
    }

    // A new group: the creator is its admin and first member.
    post("/api/groups") { call ->
        val me = call.user()
        val name = groupName(call)
        val routes = StandInState.strings(call.body.optJSONArray("members")).distinct().filter { it != me.number }
        if (routes.size !in 1..31) throw Refusal(400, "Choose 1 to 31 people.", "bad_members")
        routes.forEach { if (state.userByRoute(it)?.visible != true) throw Refusal(404, "No one has the number $it.", "not_found") }
        val g = ChatGroup(StandInState.newId(), name, me.number, (listOf(me.number) + routes).toMutableList(), state.inbox.stamp(state.now()))
        state.inbox.groups[g.id] = g
        Reply.json(JSONObject().put("group", groupJson(g)))
    }

    get("/api/groups/([0-9a-f-]{36})") { call -> Reply.json(JSONObject().put("group", groupJson(memberOf(call).second))) }

    // Rename, or hand the admin role to another member.
    post("/api/groups/([0-9a-f-]{36})") { call ->
        val g = adminOf(call)
        if (call.body.has("admin")) {
            g.admin = call.text("admin").takeIf { it in g.members } ?: throw Refusal(400, "Only a member can be the admin.", "not_member")
        } else {
            g.name = groupName(call)
        }
        Reply.json(JSONObject().put("group", groupJson(g)))
    }

    post("/api/groups/([0-9a-f-]{36})/members") { call ->
        val g = adminOf(call)
        val route = call.text("number")
        if (call.body.optBoolean("remove")) {
            if (route == g.admin) throw Refusal(400, "The admin can't be removed.", "bad_request")
            g.members.remove(route)
        } else {
            if (state.userByRoute(route)?.visible != true) throw Refusal(404, "No one has that number.", "not_found")
            if (route !in g.members) {
                if (g.members.size >= 32) throw Refusal(400, "Groups hold up to 32 people.", "full")
                g.members += route
            }
        }
        Reply.json(JSONObject().put("group", groupJson(g)))
    }

    // Leaving: the next member becomes admin; the last one out ends the group.
    post("/api/groups/([0-9a-f-]{36})/leave") { call ->
        val (me, g) = memberOf(call)
        g.members.remove(me.number)
        if (g.members.isEmpty()) state.inbox.groups.remove(g.id) else if (g.admin == me.number) g.admin = g.members.first()
        Reply.json()
    }

    get("/api/groups/([0-9a-f-]{36})/messages") { call ->
        val (me, g) = memberOf(call)
        val thread = state.inbox.messages.filter { it.to == g.id }.sortedBy { it.seq }
        val after = call.query["after"]?.toLongOrNull()
        val body = JSONObject()
        if (after != null) {
            body.put("messages", JSONArray(thread.filter { it.seq > after }.map { state.messageJson(me, it) }))
        } else {
            val older = thread.filter { it.seq < (call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE) }
            body.put("messages", JSONArray(older.takeLast(InboxData.PAGE).map { state.messageJson(me, it) })).put("hasMore", older.size > InboxData.PAGE)
        }
        Reply.json(body)
    }

    post("/api/groups/([0-9a-f-]{36})/messages") { call ->
        val (me, g) = memberOf(call)
        val clientId = call.text("clientId")
        state.inbox.messages.firstOrNull { it.from == me.number && it.clientId == clientId }?.let {
            return@post Reply.json(JSONObject().put("message", state.messageJson(me, it)))
        }
        val type = call.body.optString("type", "text")
        val content = call.text("content")
        if (type == "text" && content.length > InboxData.TEXT_LIMIT) throw Refusal(400, "Messages can be up to ${InboxData.TEXT_LIMIT} characters.", "too_long")
        if (type == "image" && !InboxData.IMAGE.matches(content)) throw Refusal(400, "That photo can't be sent.", "bad_image")
        g.uni?.let { if (it.announcement && me.number !in it.admins) throw Refusal(403, "Only admins can post in this group.", "announcement_only") }
        if (type == "file") state.sentFile(me, content, g.id)
        if (type !in listOf("text", "image", "file")) throw Refusal(400, "Unsupported message.", "bad_request")
        val message = Message(StandInState.newId(), clientId, me.number, g.id, type, content, state.inbox.stamp(state.now()))
        state.inbox.messages += message
        Reply.json(JSONObject().put("message", state.messageJson(me, message)))
    }

    // Chat files: declare, send the chunks in order, complete.
    post("/api/v2/files/uploads") { call ->
        val me = call.user()
        val name = call.text("name").trim()
        val size = call.body.optLong("bytes")
        if (size !in 1..InboxData.FILE_LIMIT) throw Refusal(400, "Files can be up to 25 MB.", "too_large")
        val target = call.body.optJSONObject("for") ?: JSONObject()
        val group = if (target.optString("type") == "group") {
            state.inbox.groups[target.optString("id")]?.takeIf { me.number in it.members }?.id
                ?: throw Refusal(403, "You're not in this group.", "not_member")
        } else null
        val row = ChatFileRow(StandInState.newId(), me.number, name, size, group)
        state.inbox.files[row.id] = row
        Reply.json(JSONObject().put("uploadId", row.id).put("chunkBytes", InboxData.CHUNK))
    }

    fun uploadOf(call: Call): ChatFileRow {
        val me = call.user()
        return state.inbox.files[call.param(1)]?.takeIf { it.owner == me.number && !it.complete }
            ?: throw Refusal(404, "No such upload.", "not_found")
    }

    put("/api/v2/files/uploads/([0-9a-f-]{36})/chunks/([0-9]{1,5})") { call ->
        val row = uploadOf(call)
        val index = call.param(2).toInt()
        if (index != row.chunks.size) throw Refusal(409, "Chunks go in order; expected ${row.chunks.size}.", "out_of_order")
        if (row.received + call.raw.size > row.size) throw Refusal(400, "More bytes than the upload declared.", "too_large")
        row.chunks[index] = call.raw
        Reply.json(JSONObject().put("received", row.received))
    }

    post("/api/v2/files/uploads/([0-9a-f-]{36})/complete") { call ->
        val row = uploadOf(call)
        if (row.received != row.size) throw Refusal(400, "The upload is missing bytes.", "incomplete")
        row.complete = true
        Reply.json(JSONObject().put("file", fileJson(row)))
    }

    // My Uni groups: the detail, and what their admins do.
    fun uniOf(call: Call): Triple<User, ChatGroup, UniChat> {
        val me = call.user()
        val g = state.inbox.groups[call.param(1)]?.takeIf { me.number in it.members }
            ?: throw Refusal(403, "You're not in this group.", "not_member")
        return Triple(me, g, g.uni ?: throw Refusal(404, "Group unavailable.", "not_found"))
    }
    fun uniAdmin(call: Call) = uniOf(call).also { (me, _, u) ->
        if (me.number !in u.admins) throw Refusal(403, "Only the group's admins can do that.", "not_admin")
    }
    fun pinsJson(g: ChatGroup, u: UniChat) = JSONArray(u.pins.mapNotNull { (id, by) ->
        state.inbox.messages.firstOrNull { it.id == id && it.to == g.id }?.let { m ->
            JSONObject().put("messageId", m.id).put("type", m.type).put("content", m.content).put("name", state.userByRoute(m.from)?.name ?: "Momentum member")
                .put("pinnedBy", state.userByRoute(by.first)?.name ?: "Momentum member").put("pinnedAt", by.second)
        }
    })
    fun uniDetail(me: User, g: ChatGroup, u: UniChat) = JSONObject().put("group", JSONObject().put("id", g.id).put("name", g.name)
        .put("myUni", state.myUniJson(me, u)).put("pins", pinsJson(g, u))
        .put("members", JSONArray(g.members.mapNotNull { state.userByRoute(it) }.map { m ->
            val roles = state.organizations[u.orgId]?.roles?.get(m.id).orEmpty() + if (m.number in u.admins) listOf("admin") else emptyList()
            JSONObject().put("profileId", m.id).put("name", m.name).put("roles", JSONArray(roles.distinct())).put("you", m.id == me.id)
        })))

    get("/api/v2/myuni/groups/([0-9a-f-]{36})") { call -> uniOf(call).let { (me, g, u) -> Reply.json(uniDetail(me, g, u)) } }

    post("/api/v2/myuni/groups/([0-9a-f-]{36})/announcement") { call ->
        val (me, g, u) = uniAdmin(call)
        u.announcement = call.body.optBoolean("on")
        u.revision++
        Reply.json(uniDetail(me, g, u))
    }

    post("/api/v2/myuni/groups/([0-9a-f-]{36})/pins") { call ->
        val (me, g, u) = uniAdmin(call)
        val id = call.text("messageId")
        if (state.inbox.messages.none { it.id == id && it.to == g.id }) throw Refusal(404, "That message isn't in this group.", "not_found")
        if (call.body.optBoolean("pinned")) u.pins[id] = me.number to state.now() else u.pins.remove(id)
        Reply.json(JSONObject().put("pins", pinsJson(g, u)))
    }

    post("/api/v2/myuni/groups/([0-9a-f-]{36})/messages/([0-9a-f-]{36})/remove") { call ->
        val (_, g, u) = uniAdmin(call)
        if (call.header("X-Academic-Role") != "admin") throw Refusal(403, "Only the group's admins can do that.", "not_admin")
        if (call.text("reason").trim().length !in 3..300) throw Refusal(400, "Give a reason of 3–300 characters.", "bad_reason")
        if (!state.inbox.messages.removeIf { it.id == call.param(2) && it.to == g.id }) throw Refusal(404, "That message isn't in this group.", "not_found")
        u.pins.remove(call.param(2))
        u.revision++
        Reply.json()
    }
}
