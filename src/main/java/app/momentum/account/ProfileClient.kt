/*
 * Wraps the profile endpoints of a CoreClient. Each public method builds a path under /api/v2,
 * attaches the current session token, and sends the request through core. The JSON reply is then
 * turned into Profile, ProfileCard, Post, Highlight or TagRequest values, using the companion
 * helpers for profiles. Ids pass through checked before they reach a path. Paged calls return the
 * server's nextCursor, which callers hand back unchanged to get the next page.
 */
package app.momentum.account

import android.util.Base64
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class ProfileClient(private val core: CoreClient, private val token: () -> String?) {
    /**
     * token is called on every request rather than cached. A null result raises a 401 CoreError,
     * so being signed out looks like a server-side auth failure.
     */
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")
    /**
     * Only the literal "me" or a 36-character string of lowercase hex digits and hyphens passes.
     * This keeps an id from adding path segments or query text. Anything else throws
     * IllegalArgumentException before any request is made.
     */
    private fun checked(id: String) = id.also { require(it == "me" || ID.matches(it)) { "Unexpected profile id." } }
    suspend fun get(id: String = "me"): Profile {
        val p = core.get("/api/v2/profiles/${checked(id)}", session()).getJSONObject("profile")
        return parse(p)
    }
    /**
     * kind must be in KINDS. A cursor is URL-encoded and appended only when present, so cursor "a
     * b" becomes "&cursor=a+b". Each page asks for at most 24 items.
     */
    suspend fun content(id: String, kind: String, cursor: String? = null): ProfileContent {
        require(kind in KINDS)
        val q = cursor?.let { "&cursor=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val response = core.get(
            "/api/v2/profiles/${checked(id)}/content?kind=$kind&limit=24$q",
            session(),
        )
        val raw = response.optJSONArray("items") ?: JSONArray()
        // Items that make Post.from throw are dropped instead of failing the page, so posts can be
        // shorter than the items array.
        val posts = (0 until raw.length()).mapNotNull { index ->
            runCatching { Post.from(raw.getJSONObject(index)) }.getOrNull()
        }
        return ProfileContent(
            posts = posts,
            nextCursor = response.optString("nextCursor").takeUnless { it.isBlank() || it == "null" },
            unavailable = when {
                // A reply can be flagged unavailable and still carry posts. A blank reason falls
                // back to the default message.
                response.optBoolean("unavailable") -> response.optString("reason").ifBlank { "Not available yet." }
                else -> null
            },
        )
    }
    suspend fun connections(id: String, kind: String, cursor: String? = null): Pair<List<ProfileCard>, String?> {
        require(kind in setOf("followers", "following"))
        val q = cursor?.let { "&cursor=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val response = core.get("/api/v2/profiles/${checked(id)}/connections?kind=$kind$q", session())
        val raw = response.optJSONArray("items") ?: JSONArray()
        // Unlike content, one entry without an id makes this whole call throw.
        val cards = (0 until raw.length()).map { card(raw.getJSONObject(it)) }
        return cards to response.optString("nextCursor").takeUnless { it.isBlank() || it == "null" }
    }
    suspend fun follow(id: String, on: Boolean): Profile {
        val response = core.post("/api/v2/profiles/${checked(id)}/follow", JSONObject().put("enabled", on), session())
        return parse(response.getJSONObject("profile"))
    }
    suspend fun block(id: String, on: Boolean) {
        core.post("/api/v2/profiles/${checked(id)}/block", JSONObject().put("enabled", on), session())
    }
    suspend fun report(id: String, reason: String) {
        core.post("/api/v2/profiles/${checked(id)}/report", JSONObject().put("reason", reason), session())
    }
    suspend fun update(fields: JSONObject): Profile {
        return parse(core.patch("/api/v2/profiles/me", fields, session()).getJSONObject("profile"))
    }
    suspend fun setPhoto(bytes: ByteArray, mime: String) {
        // Accepts JPEG, PNG or WebP up to 2,097,152 bytes before encoding. Base64 grows the data
        // by about a third, and NO_WRAP keeps line breaks out of the JSON string.
        require(mime in setOf("image/jpeg", "image/png", "image/webp") && bytes.size <= 2 * 1024 * 1024)
        val body = JSONObject().put("mime", mime).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        core.post("/api/v2/profiles/me/photo", body, session())
    }
    suspend fun removePhoto() {
        core.delete("/api/v2/profiles/me/photo", JSONObject(), session())
    }
    /**
     * p goes to core.bytes as given, without checked, with a 3 MiB cap. Only the first element of
     * the returned pair is kept.
     */
    suspend fun photo(p: String): ByteArray = core.bytes(p, session(), 3 * 1024 * 1024).first

    /**
     * An entry may nest the profile under "profile" or be the profile itself, and card reads
     * either shape.
     */
    suspend fun requests(): List<ProfileCard> =
        core.get("/api/v2/profiles/me/requests", session()).optJSONArray("items")
            ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { it.optJSONObject("profile") ?: it }.map(::card) }
            ?: emptyList()
    /**
     * The trailing let {} discards the response, so the function returns Unit.
     */
    suspend fun answerRequest(id: String, accept: Boolean) =
        core.post("/api/v2/profiles/me/requests/${checked(id)}", JSONObject().put("accept", accept), session()).let {}

    suspend fun highlights(id: String): List<Highlight> =
        core.get("/api/v2/profiles/${checked(id)}/highlights", session()).optJSONArray("items")
            ?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) }.map { h ->
                val items = h.optJSONArray("stories") ?: JSONArray()
                Highlight(
                    id = h.getString("id"), title = h.optString("title"),
                    cover = str(h, "coverStoryId"),
                    stories = (0 until items.length()).mapNotNull { runCatching { Post.from(items.getJSONObject(it)) }.getOrNull() },
                )
            }.filter { it.stories.isNotEmpty() } }
            ?: emptyList()
    suspend fun createHighlight(title: String, storyIds: List<String>, cover: String?): String {
        // The title is trimmed before both the length check and the body, so "  Trip  " is sent as
        // "Trip" and an all-space title is rejected.
        require(title.trim().length in 1..60 && storyIds.size in 1..100) { "Choose a title and 1–100 stories." }
        val body = JSONObject()
            .put("title", title.trim())
            .put("storyIds", JSONArray(storyIds))
            .apply { if (cover != null) put("coverStoryId", cover) }
        return core.post("/api/v2/profiles/me/highlights", body, session()).getString("id")
    }
    suspend fun deleteHighlight(id: String) {
        core.delete("/api/v2/profiles/me/highlights/${checked(id)}", JSONObject(), session())
    }
    suspend fun removeArchived(storyId: String) {
        core.delete("/api/v2/profiles/me/archive/${checked(storyId)}", JSONObject(), session())
    }

    suspend fun myTags(): List<TagRequest> {
        val requests = mutableListOf<TagRequest>()
        var cursor: String? = null
        // Reads at most five pages of 100, so the result stops at 500 tags even when more exist.
        repeat(5) {
            val suffix = cursor?.let { "&cursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val page = core.get("/api/v2/profiles/me/tags?limit=100$suffix", session())
            val raw = page.optJSONArray("items") ?: JSONArray()
            // Entries whose id, postId or profileId does not match the id format are skipped
            // without error.
            requests += (0 until raw.length()).map { raw.getJSONObject(it) }
                .filter { ID.matches(it.optString("id")) && ID.matches(it.optString("postId")) && ID.matches(it.optString("profileId")) }
                .map { TagRequest(it.getString("id"), it.getString("postId"), it.getString("profileId"), it.optBoolean("approved")) }
            // When a page has no nextCursor, the elvis returns from myTags at once with what has
            // been collected.
            cursor = str(page, "nextCursor") ?: return requests
        }
        return requests
    }
    suspend fun tagPost(tagId: String): Post = Post.from(
        core.get("/api/v2/profiles/me/tags/${checked(tagId)}/post", session()).getJSONObject("post"),
    )
    suspend fun answerTag(tagId: String, approve: Boolean) =
        core.post("/api/v2/tags/${checked(tagId)}", JSONObject().put("approved", approve), session()).let {}
    suspend fun removeTag(tagId: String) {
        core.delete("/api/v2/tags/${checked(tagId)}", JSONObject(), session())
    }

    suspend fun byUsername(username: String): Profile? {
        // Names that are not 3 to 30 letters, digits or underscores return null without a request.
        // That pattern leaves nothing that needs URL encoding, and the name is lowercased before
        // lookup.
        if (!Regex("[A-Za-z0-9_]{3,30}").matches(username)) return null
        return try {
            val p = core.get(
                "/api/v2/profiles?username=${username.lowercase()}", session(),
            ).getJSONObject("profile")
            parse(p)
        } catch (error: CoreError) {
            // Only a 404 means no such user. Every other failure, including a signed-out session,
            // propagates.
            if (error.status == 404) null else throw error
        }
    }

    suspend fun blocked(): List<BlockedPerson> {
        val response = core.get("/api/v2/social/blocks", session())
        val users = response.optJSONArray("users") ?: JSONArray()
        // A blank or missing name is shown as "Momentum member".
        return (0 until users.length())
            .map { users.getJSONObject(it) }
            .map { u -> BlockedPerson(u.getString("id"), u.optString("name").ifBlank { "Momentum member" }) }
    }

    companion object {
        val KINDS = setOf("feed", "flow", "pulse", "watch", "tagged", "archive")
        /**
         * Lowercase hex only, so an uppercase id fails checked.
         */
        private val ID = Regex("[0-9a-f-]{36}")

        private fun str(o: JSONObject, k: String) =
            o.optString(k).takeUnless { it.isBlank() || it == "null" }
        /**
         * Yields photoVersion only when it is 1 to 80 letters, digits, dots, underscores or
         * hyphens. Otherwise it yields null.
         */
        fun version(p: JSONObject) =
            str(p, "photoVersion")?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,80}")) }

        /**
         * photoVersion is set only when a non-blank photo field exists and version accepts
         * photoVersion. A missing counts object leaves all three counts at 0. displayName falls
         * back from displayName to name to "Momentum member".
         */
        fun parse(p: JSONObject): Profile {
            val c = p.optJSONObject("counts")
            return Profile(
                id = p.getString("id"),
                username = str(p, "username"),
                displayName = str(p, "displayName") ?: str(p, "name") ?: "Momentum member",
                bio = p.optString("bio"),
                website = str(p, "website"),
                photoVersion = str(p, "photo")?.let { version(p) },
                appNumberVisible = p.optBoolean("appNumberVisible"),
                `private` = p.optBoolean("private"),
                archiveEnabled = p.optBoolean("archiveEnabled"),
                isOwner = p.optBoolean("isOwner"), following = p.optBoolean("following"),
                requested = p.optBoolean("requested"),
                posts = c?.optInt("posts") ?: 0,
                followers = c?.optInt("followers") ?: 0,
                followingCount = c?.optInt("following") ?: 0,
                hideLikeCounts = p.optBoolean("hideLikeCounts"),
            )
        }
        /**
         * Uses the same name and photo fallbacks as parse. username is null when it is blank or a
         * JSON null.
         */
        fun card(p: JSONObject) = ProfileCard(
            id = p.getString("id"), displayName = str(p, "displayName") ?: str(p, "name") ?: "Momentum member",
            username = p.optString("username").takeUnless { it.isBlank() || it == "null" },
            photoVersion = str(p, "photo")?.let { version(p) },
            following = p.optBoolean("following"), requested = p.optBoolean("requested"),
        )
    }
}
