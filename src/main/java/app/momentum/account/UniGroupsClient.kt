package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/** Admin actions + read for the MyUni-bound group chat: group detail
 *  (members + roles, pins, the last export), announcement lock,
 *  pin/unpin, admin removal, and the chat file upload, all on the
 *  shared [CoreClient].
 *
 *  Admin authority is never decided here: the admin-gated removal adds
 *  the `X-Academic-Role: admin` header and the server decides. */
internal class UniGroupsClient(private val core: CoreClient, private val token: () -> String?) {

    private fun session(): String {
        val value = token()
        // Being signed out fails here, before any request is sent.
        if (value == null) throw CoreError(401, "You're signed out.")
        return value
    }

    /** Refuses an id that isn't a UUID before it goes into a URL. */
    private fun gid(id: String): String {
        // Message ids pass through this check too, since they also end up in paths.
        require(LOWER_UUID.matches(id)) { "Unexpected group id." }
        return id
    }

    /** GET /api/v2/myuni/groups/:id, the detail page's read. */
    suspend fun detail(groupId: String): UniGroupDetail {
        val result = core.get("/api/v2/myuni/groups/${gid(groupId)}", session())
        return parseDetail(result.getJSONObject("group"))
    }

    /** POST /api/v2/myuni/groups/:id/announcement
     *  { on }: turns the group's announcement lock on or off and
     *  returns the updated detail. */
    suspend fun announce(groupId: String, on: Boolean): UniGroupDetail {
        val result = core.post(
            "/api/v2/myuni/groups/${gid(groupId)}/announcement",
            JSONObject().put("on", on),
            session()
        )
        return parseDetail(result.getJSONObject("group"))
    }

    /** POST /api/v2/myuni/groups/:id/pins
     *  { messageId, pinned }; toggles one pin. Returns the group's
     *  full pin set. */
    suspend fun pin(groupId: String, messageId: String, pinned: Boolean): List<UniPin> {
        val result = core.post(
            "/api/v2/myuni/groups/${gid(groupId)}/pins",
            JSONObject().put("messageId", gid(messageId)).put("pinned", pinned),
            session()
        )
        return pins(result.optJSONArray("pins"))
    }

    /** POST /api/v2/myuni/groups/:id/messages/:messageId/remove
     *  { reason } + the admin header. */
    suspend fun remove(groupId: String, messageId: String, reason: String) {
        val cleaned = reason.trim()
        // The length is checked after trimming, so padding spaces don't count toward the 3–300
        // limit.
        require(cleaned.length in 3..300) { "Give a reason of 3–300 characters." }
        core.post(
            "/api/v2/myuni/groups/${gid(groupId)}/messages/${gid(messageId)}/remove",
            JSONObject().put("reason", cleaned),
            session(),
            mapOf("X-Academic-Role" to "admin")
        )
    }

    /** Uploads one file for a group chat (or, without [groupId], the
     *  direct chat): init → chunked PUTs → complete. */
    suspend fun upload(
        name: String,
        size: Long,
        groupId: String?,
        open: () -> java.io.InputStream,
        progress: (Float) -> Unit = {}
    ): ChatFile {
        val ref = if (groupId != null)
            JSONObject().put("type", "group").put("id", gid(groupId))
        else JSONObject().put("type", "direct")
        val init = core.post(
            "/api/v2/files/uploads",
            JSONObject().put("name", name).put("bytes", size).put("for", ref),
            session()
        )
        val uploadId = init.getString("uploadId")
        // The upload id is placed unencoded into the chunk and complete paths, so it must look
        // like a UUID first.
        require(LOWER_UUID.matches(uploadId))
        // The server may suggest a chunk size, but it is clamped to 256 KiB–8 MiB, and a missing
        // value defaults to 4 MiB. A server value of 100 MiB becomes 8 MiB, so the buffer stays
        // bounded.
        val chunkBytes = init.optInt("chunkBytes", 4_194_304).coerceIn(256 * 1024, 8 * 1024 * 1024)
        var offset = 0L
        var index = 0
        val buffer = ByteArray(chunkBytes)
        open().use { input ->
            while (offset < size) {
                var filled = 0
                // A single read may return fewer bytes than asked, so this loop keeps reading
                // until the buffer is full or the stream ends. That way, every chunk except the
                // last is exactly chunkBytes long.
                while (filled < chunkBytes) {
                    val read = input.read(buffer, filled, chunkBytes - filled)
                    if (read < 0) break
                    filled += read
                }
                // When the stream ends before size is reached, the loop stops here and the size
                // check below throws.
                if (filled == 0) break
                core.putChunk(
                    "/api/v2/files/uploads/$uploadId/chunks/$index",
                    buffer, filled, session()
                )
                offset += filled
                index++
                progress((offset.toFloat() / size).coerceIn(0f, 1f))
            }
        }
        // This catches a stream that ended early or ran past size. In that case the upload is
        // never completed.
        if (offset != size) throw CoreError(400, "The file changed while it was being sent. Try again.")
        val complete = core.post(
            "/api/v2/files/uploads/$uploadId/complete",
            JSONObject(), session()
        )
        return ChatFile.from(complete.optJSONObject("file"))
            ?: throw CoreError(500, "The server sent an unexpected response.")
    }

    private fun parseDetail(g: JSONObject): UniGroupDetail {
        val id = g.getString("id")
        val name = g.optString("name")
        // A group without a MyUni binding is reported as unavailable.
        val uni = UniGroup.from(g.optJSONObject("myUni"))
            ?: throw CoreError(404, "Group unavailable.")
        val members = (g.optJSONArray("members") ?: JSONArray()).objects().map {
            UniMember(
                profileId = it.uniStr("profileId"),
                name = it.optString("name").ifBlank { "Momentum member" },
                roles = (it.optJSONArray("roles") ?: JSONArray())
                    .let { a -> (0 until a.length()).map { i -> a.getString(i) } },
                you = it.optBoolean("you")
            )
        }
        return UniGroupDetail(
            id = id,
            name = name,
            info = uni,
            members = members,
            pins = pins(g.optJSONArray("pins")),
            lastExportAt = g.optJSONObject("lastExport")?.optLong("at")
                ?.takeIf { it > 0 }
        )
    }

    private fun pins(a: JSONArray?): List<UniPin> =
        (a ?: JSONArray()).objects().map {
            UniPin(
                messageId = it.optString("messageId"),
                type = it.optString("type", "text"),
                content = it.optString("content"),
                from = it.optString("name"),
                file = ChatFile.from(it.optJSONObject("file")),
                pinnedBy = it.optString("pinnedBy"),
                pinnedAt = it.optLong("pinnedAt")
            )
        }
}
