package app.momentum.account

import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Inbox calls against Core: conversations, threads, messages, contacts and groups. */
class InboxClient(
    private val core: CoreClient,
    private val token: () -> String?,
    private val myRoute: () -> String,
) {
    /**
     * Each request gets its token through this, so a null token becomes a CoreError with status
     * 401 before any network call is made.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /**
     * Fetches direct chats and groups in two requests, one after the other, then merges them into
     * one list with the newest activity first.
     */
    suspend fun conversations(): List<Conversation> {
        // Direct chats are keyed by the peer's route. A blank name falls back to "Momentum
        // member", and a missing or blank activeId becomes null.
        val dms = core.get("/api/conversations", session())
            .getJSONArray("conversations").objects().map { o ->
                val peer = o.getString("peer")
                Conversation(
                    route = peer,
                    isGroup = false,
                    title = o.optString("name").ifBlank { "Momentum member" },
                    displayId = o.optJSONObject("identity")?.optString("activeId")?.takeIf { it.isNotBlank() },
                    last = E2E.preview(o.optString("last")),
                    at = o.getLong("at"),
                )
            }
        // Group rows use the group id as their route and carry no displayId. Their last text is
        // passed through without E2E.preview, unlike direct chats.
        val groups = core.get("/api/groups", session())
            .getJSONArray("groups").objects().map { o ->
                Conversation(
                    route = o.getString("id"),
                    isGroup = true,
                    title = o.optString("name").ifBlank { "Group" },
                    displayId = null,
                    last = o.optString("last"),
                    at = o.getLong("at"),
                    myUni = UniGroup.from(o.optJSONObject("myUni")),
                )
            }
        // Ordering uses only the at timestamp, so a group at 200 sorts before a direct chat at
        // 150. sortedByDescending is stable, so when timestamps are equal, direct chats stay ahead
        // of groups.
        return (dms + groups).sortedByDescending { it.at }
    }

    /** Page a conversation's history. `before = null` asks for the newest page. */
    suspend fun thread(conversation: Conversation, before: Long? = null): ThreadPage {
        // The cursor is appended to a query that already has a parameter, so it starts with "&".
        // With before = 500 it is "&before=500"; with null it adds nothing.
        val cursor = before?.let { "&before=$it" }.orEmpty()
        // Group paths put the route straight into the path. A direct chat's peer route goes
        // through enc because it is a query value.
        val p = if (conversation.isGroup) {
            "/api/groups/${conversation.route}/messages?view=thread" + cursor
        } else {
            "/api/messages?peer=${enc(conversation.route)}" + cursor
        }
        val j = core.get(p, session())
        // hasMore is false when the field is absent, which tells the caller there are no older
        // pages.
        return ThreadPage(
            j.getJSONArray("messages").objects().map(::parse),
            hasMore = j.optBoolean("hasMore"),
        )
    }

    /** Everything newer than `after` — the cursor poll. */
    suspend fun newer(conversation: Conversation, after: Long): List<ChatMessage> {
        // Unlike thread, the group path has no view=thread parameter. It asks only for messages
        // after the given cursor.
        val p = if (conversation.isGroup) {
            "/api/groups/${conversation.route}/messages?after=$after"
        } else {
            "/api/messages?peer=${enc(conversation.route)}&after=$after"
        }
        // Messages keep the server's order. parse sets fromMe from the "mine" flag when present,
        // otherwise by comparing "from" with myRoute.
        return core.get(p, session()).getJSONArray("messages").objects().map(::parse)
    }

    /** Send one item: plain text, a photo (`"image"`) or a file referenced by its id (`"file"`). */
    suspend fun send(
        conversation: Conversation,
        clientId: String,
        text: String,
        type: String = "text",
    ): ChatMessage {
        // Images must be a valid photo payload and files a well-formed id; anything else is refused.
        require(
            type == "text" ||
                (type == "image" && ChatPhoto.valid(text)) ||
                (type == "file" && PROFILE_ID.matches(text))
        ) {
            "Unsupported message."
        }
        // parse reads the clientId back from the reply. newClientId can supply a fresh value.
        val payload = JSONObject()
            .put("clientId", clientId)
            .put("type", type)
            .put("content", text)
        val reply = if (conversation.isGroup) {
            core.post("/api/groups/${conversation.route}/messages", payload, session())
        } else {
            // Direct messages add the recipient route as "to" on the same payload object, because
            // put changes it in place and returns it.
            core.post("/api/messages", payload.put("to", conversation.route), session())
        }
        // Returns the server's stored copy, so id, seq and at come from the reply, not from local
        // values.
        return parse(reply.getJSONObject("message"))
    }

    // MARK: - Start a conversation

    /** Resolve a teammate by their current Momentum ID. */
    suspend fun resolve(identifier: String): Contact {
        // The format is checked locally, and only the canonical form is sent.
        if (!MomentumIdRules.isCurrent(identifier)) {
            throw IllegalArgumentException("Enter their current Momentum ID, like VNW-1234-AB-5678.")
        }
        val j = core.post(
            "/api/resolve",
            JSONObject().put("identifier", MomentumIdRules.canonical(identifier)),
            session(),
        )
        val u = j.getJSONObject("user")
        // A removed account is reported as not found even though the lookup itself succeeded.
        if (u.optBoolean("removed")) throw CoreError(404, "That Momentum ID is no longer active.")
        val number = u.getString("number")
        // Comparing with myRoute stops a user from starting a chat with themselves.
        if (number == myRoute()) {
            throw CoreError(400, "That's your own Momentum ID. Enter someone else's.")
        }
        // displayId prefers the server's active id and otherwise falls back to the canonical form
        // of what was typed. profileId is null unless it matches PROFILE_ID.
        return Contact(
            route = number,
            name = u.optString("name").ifBlank { "Momentum member" },
            displayId = j.optJSONObject("identity")
                ?.optString("activeId")
                ?.takeIf { it.isNotBlank() }
                ?: MomentumIdRules.canonical(identifier),
            profileId = u.optString("profileId").takeIf { PROFILE_ID.matches(it) },
        )
    }

    // MARK: - Group administration

    private fun gid(id: String): String =
        id.takeIf { PROFILE_ID.matches(it) } ?: throw IllegalArgumentException("Unexpected group id.")

    /** Read one group's member list and roles. */
    private fun info(g: JSONObject): GroupInfo {
        // Read once, so every member is compared against the same route.
        val me = myRoute()
        val admin = g.optString("admin")
        // A missing members array counts as empty. Members are sorted admin first, then the
        // current user, then by name ignoring case: with admin Zoe, me Ann and Bob, the order is
        // Zoe, Ann, Bob.
        val members = (g.optJSONArray("members") ?: JSONArray()).objects().map { m ->
            val route = m.getString("number")
            // displayId is kept only when the activeId passes MomentumIdRules.isCurrent.
            GroupMember(
                route = route,
                name = m.optString("name").ifBlank { "Momentum member" },
                isMe = route == me,
                isAdmin = route == admin,
                displayId = m.optJSONObject("identity")
                    ?.optString("activeId")
                    ?.takeIf(MomentumIdRules::isCurrent),
            )
        }.sortedWith(compareByDescending<GroupMember> { it.isAdmin }.thenByDescending { it.isMe }
            .thenBy { it.name.lowercase() })
        // The third argument is true when the current user is the group's admin.
        return GroupInfo(g.getString("id"), g.optString("name").ifBlank { "Group" }, admin == me, members)
    }

    suspend fun createGroup(name: String, members: List<String>): Conversation {
        // Length is counted after trimming, so "  A " counts as 1 and is rejected. The trimmed
        // name is what gets sent.
        if (name.trim().length !in 2..60) throw IllegalArgumentException("Group names need 2 to 60 characters.")
        // Duplicates are removed before counting, so ["x", "x"] counts as 1 and passes. The same
        // distinct list is sent.
        if (members.distinct().size !in 1..31) throw IllegalArgumentException("Choose 1 to 31 people.")
        val g = core.post(
            "/api/groups",
            JSONObject().put("name", name.trim()).put("members", JSONArray(members.distinct())),
            session(),
        ).getJSONObject("group")
        // Built locally from the reply's id and name, with the current time and a fixed last line,
        // instead of refetching the conversation list.
        return Conversation(
            route = g.getString("id"),
            isGroup = true,
            title = g.optString("name"),
            displayId = null,
            last = "Group created",
            at = System.currentTimeMillis(),
        )
    }

    /**
     * gid rejects any id that does not match PROFILE_ID before it goes into the path.
     */
    suspend fun group(id: String): GroupInfo =
        info(core.get("/api/groups/${gid(id)}", session()).getJSONObject("group"))

    /**
     * Uses the same 2 to 60 character rule, after trimming, as createGroup.
     */
    suspend fun renameGroup(id: String, name: String): GroupInfo {
        if (name.trim().length !in 2..60) throw IllegalArgumentException("Group names need 2 to 60 characters.")
        return info(core.post(
            "/api/groups/${gid(id)}",
            JSONObject().put("name", name.trim()),
            session(),
        ).getJSONObject("group"))
    }

    /** Add one teammate by route. */
    suspend fun addMember(id: String, route: String): GroupInfo =
        info(core.post(
            "/api/groups/${gid(id)}/members",
            JSONObject().put("number", route),
            session(),
        ).getJSONObject("group"))

    /** Same endpoint as [addMember]; `remove = true` drops the member instead. */
    suspend fun removeMember(id: String, route: String): GroupInfo =
        info(core.post(
            "/api/groups/${gid(id)}/members",
            JSONObject().put("number", route).put("remove", true),
            session(),
        ).getJSONObject("group"))

    /** Make another member the admin: the group's `admin` field, set on the group itself. */
    suspend fun transferAdmin(id: String, route: String): GroupInfo =
        info(core.post(
            "/api/groups/${gid(id)}",
            JSONObject().put("admin", route),
            session(),
        ).getJSONObject("group"))

    /**
     * The reply is ignored; success just means core.post did not throw.
     */
    suspend fun leaveGroup(id: String) {
        core.post("/api/groups/${gid(id)}/leave", JSONObject(), session())
    }

    /** Look up a member's profile id by route; null when the relay returns none that is well-formed. */
    suspend fun memberProfile(route: String): String? {
        // Uses the same /api/resolve endpoint, keyed by number. Unlike resolve, there is no
        // removed check or self check here.
        val id = core.post("/api/resolve", JSONObject().put("number", route), session())
            .getJSONObject("user").optString("profileId")
        // A missing or malformed profile id gives null.
        return id.takeIf { it.matches(PROFILE_ID) }
    }

    /** Resolve a contact by profile id. */
    suspend fun resolveProfile(profileId: String): Contact {
        // The id is checked locally, so a malformed one is never put in a request.
        if (!profileId.matches(PROFILE_ID)) throw IllegalArgumentException("Unexpected profile id.")
        val j = core.post("/api/resolve", JSONObject().put("profileId", profileId), session())
        val u = j.getJSONObject("user")
        // Same removed check as resolve, with a shorter message.
        if (u.optBoolean("removed")) throw CoreError(404, "This account is no longer active.")
        val number = u.getString("number")
        if (number == myRoute()) throw CoreError(400, "That's you.")
        // profileId is the caller's argument, not the server's. displayId has no fallback here, so
        // it can be null.
        return Contact(
            route = number,
            name = u.optString("name").ifBlank { "Momentum member" },
            displayId = j.optJSONObject("identity")?.optString("activeId")?.takeIf { it.isNotBlank() },
            profileId = profileId,
        )
    }

    // MARK: - Parsing

    private fun parse(m: JSONObject): ChatMessage = ChatMessage(
        id = m.getString("id"),
        clientId = m.uniStr("clientId") ?: "",
        seq = m.getLong("seq"),
        fromMe = if (m.has("mine")) m.optBoolean("mine") else m.optString("from") == myRoute(),
        senderName = m.optString("name").takeIf { it.isNotBlank() },
        type = m.optString("type", "text"),
        content = m.optString("content"),
        at = m.getLong("at"),
        file = ChatFile.from(m.optJSONObject("file")),
        pinned = m.optBoolean("pinned"),
        roles = (m.optJSONArray("roles") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getString(it) } },
    )

    /**
     * Uses form-style UTF-8 encoding and is applied only to peer routes in query strings.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    companion object {
        // A random UUID string, used as the clientId for send.
        fun newClientId(): String = UUID.randomUUID().toString()
    }
}
