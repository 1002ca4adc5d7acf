package app.momentum.account

import android.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the v2 social endpoints: timelines, creation, replies and
 * moderation actions. Every call is authenticated with the session token;
 * this client holds no state of its own.
 */
class SocialClient(
    private val core: CoreClient,
    private val token: () -> String?,
) {
    /**
     * A missing token fails here with status 401 before any request is sent, so callers handle it
     * like a server-side sign-out.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /** Whether the account has accepted the social terms. */
    suspend fun termsAccepted(): Boolean {
        val s = core.get("/api/v2/social/config", session())
        // A missing or non-boolean field reads as false, so an odd reply counts as not accepted.
        return s.optBoolean("termsAccepted")
    }

    /** Record acceptance of the social terms. */
    suspend fun acceptTerms() {
        val body = JSONObject().put("accept", true)
        core.post("/api/v2/social/terms", body, session())
    }

    /** This account's public profile id, as reported by the core. */
    suspend fun myProfileId(): String =
        core.get("/api/v2/profiles/me", session())
            .getJSONObject("profile").getString("id")

    /** One timeline page. The query is trimmed and bounded; an empty
     * query adds no search parameter. */
    suspend fun timeline(
        kind: String,
        scope: String,
        before: Long? = null,
        query: String = "",
    ): TimelinePage {
        // Fails with IllegalArgumentException before any request when kind or scope is outside
        // these fixed sets.
        require(kind in setOf("feed", "flow", "pulse", "story") &&
            scope in setOf("following", "explore", "saved"))
        // Trims first and then keeps at most 100 characters, so padding does not use up the limit.
        val cleanQuery = query.trim().take(100)
        // "  run club  " becomes "&q=run+club"; a query that is only whitespace adds nothing.
        val q = if (cleanQuery.isEmpty()) "" else
            "&q=" + java.net.URLEncoder.encode(cleanQuery, "UTF-8")
        // before=123 with query "hi" gives "&before=123&q=hi".
        val suffix = (before?.let { "&before=$it" } ?: "") + q
        val s = core.get("/api/v2/social/posts?kind=$kind&scope=$scope$suffix", session())
        val posts = s.getJSONArray("posts")
        return TimelinePage(
            (0 until posts.length()).map { Post.from(posts.getJSONObject(it)) },
            s.optBoolean("hasMore"),
        )
    }

    /** Sets the like state to [on]. */
    suspend fun like(id: String, on: Boolean): Post {
        // Returns the post as the server now reports it, so callers can replace their copy with
        // it.
        val s = core.post("/api/v2/social/posts/$id/like",
            JSONObject().put("enabled", on), session())
        return Post.from(s.getJSONObject("post"))
    }

    /** Sets the saved state to [on]. */
    suspend fun save(id: String, on: Boolean): Post {
        val s = core.post("/api/v2/social/posts/$id/save",
            JSONObject().put("enabled", on), session())
        return Post.from(s.getJSONObject("post"))
    }

    /** Sets the repost state to [on]. */
    suspend fun repost(id: String, on: Boolean): Post {
        val s = core.post("/api/v2/social/posts/$id/repost",
            JSONObject().put("enabled", on), session())
        return Post.from(s.getJSONObject("post"))
    }

    /** One post, fetched fresh. */
    suspend fun refreshPost(id: String): Post {
        val s = core.get("/api/v2/social/posts/$id", session())
        return Post.from(s.getJSONObject("post"))
    }

    /**
     * The post's whole thread, paged with the server's cursor (at most 10
     * pages), sorted by sequence and de-duplicated by id.
     */
    suspend fun replies(id: String): List<Reply> {
        val all = ArrayList<Reply>()
        var before: String? = null
        // At most 10 pages are fetched. After that, the replies collected so far are returned with
        // no error.
        repeat(10) {
            // The cursor is opaque server text, so it is URL-encoded before it goes into the
            // query.
            val q = before?.let { "?before=${java.net.URLEncoder.encode(it, "UTF-8")}" } ?: ""
            val s = core.get("/api/v2/social/posts/$id/comments$q", session())
            val items = s.getJSONArray("comments")
            for (i in 0 until items.length()) {
                val c = items.getJSONObject(i)
                // A blank name falls back to a placeholder. A parentId that is empty, or the text
                // "null" that optString gives for JSON null, counts as top level.
                all.add(Reply(
                    id = c.getString("id"),
                    seq = c.getLong("seq"),
                    name = c.optString("name").ifBlank { "Momentum member" },
                    content = c.optString("content"),
                    at = c.getLong("at"),
                    parentId = c.optString("parentId").takeIf { it.isNotBlank() && it != "null" },
                    actorId = c.optString("actor"),
                    clientId = c.optString("client_id"),
                ))
            }
            // The cursor is only followed when hasMore is true and nextBefore is real text. A JSON
            // null read through optString comes back as "null".
            before = s.optString("nextBefore").takeIf {
                s.optBoolean("hasMore") && it.isNotBlank() && it != "null"
            }
            // sortedBy is stable, so distinctBy keeps the lowest-seq copy of each id when pages
            // overlap.
            if (before == null) return all.sortedBy { it.seq }.distinctBy { it.id }
        }
        return all.sortedBy { it.seq }.distinctBy { it.id }
    }

    /** One reply sent under a client id. */
    suspend fun reply(id: String, clientId: String, text: String, parentId: String? = null) {
        val body = JSONObject().put("clientId", clientId).put("content", text)
        // parentId is left out of the body entirely when null, which makes a top-level reply.
        parentId?.let { body.put("parentId", it) }
        core.post("/api/v2/social/posts/$id/comments", body, session())
    }

    /**
     * The account's own stories. An item that fails to parse is skipped
     * on its own.
     */
    suspend fun myStories(): List<Post> {
        val s = core.get("/api/v2/profiles/me/stories", session())
        // Accepts either "items" or "posts". If both are absent, the result is empty.
        val items = s.optJSONArray("items") ?: s.optJSONArray("posts") ?: JSONArray()
        return (0 until items.length()).mapNotNull {
            // A malformed item becomes null here, so one bad story does not drop the whole list.
            runCatching { Post.from(items.getJSONObject(it)) }.getOrNull()
        }
    }

    /**
     * Uploads one media item as base64 inside the JSON body and returns
     * the media id the core assigns.
     */
    suspend fun upload(bytes: ByteArray, mime: String, kind: String): String {
        // NO_WRAP keeps line breaks out of the JSON string. Base64 grows the payload by a third: 3
        // MB of media sends about 4 MB.
        val body = JSONObject().put("mime", mime).put("kind", kind)
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        return core.post("/api/v2/social/media", body, session())
            .getJSONObject("media").getString("id")
    }

    /** Publishes a post under the given client id. */
    suspend fun publish(
        kind: String, clientId: String, caption: String,
        mediaIds: List<String>, visibility: String, quoteId: String? = null,
        audience: String? = null, asOrganization: String? = null,
    ): Post {
        // Media ids are sent in the order given.
        val body = JSONObject().put("clientId", clientId).put("kind", kind)
            .put("caption", caption).put("visibility", visibility)
            .put("media", JSONArray(mediaIds))
        if (asOrganization != null) body.put("asOrganization", asOrganization)
        if (quoteId != null) body.put("quoteId", quoteId)
        // The audience is only sent for close-friends stories.
        if (audience == "close_friends" && kind == "story") body.put("audience", audience)
        val s = core.post("/api/v2/social/posts", body, session())
        return Post.from(s.getJSONObject("post"))
    }

    /**
     * Requests a tag of [profileId] on a post. Returns true when the core
     * accepted, false when it answers 403 or 404; other errors throw.
     */
    suspend fun tag(postId: String, profileId: String): Boolean = try {
        core.post("/api/v2/posts/$postId/tags",
            JSONObject().put("profileId", profileId), session())
        true
    } catch (e: CoreError) {
        // Any other status, and any non-CoreError exception, still propagates.
        if (e.status == 403 || e.status == 404) false else throw e
    }

    /**
     * Resolves an @username to a profile id. Returns null for an invalid
     * username or when the core answers 404.
     */
    suspend fun profileIdFor(username: String): String? {
        // Names outside 3 to 30 letters, digits or underscores return null without a request. This
        // pattern also means the name needs no URL encoding.
        if (!username.matches(Regex("[A-Za-z0-9_]{3,30}"))) return null
        return try {
            val normalized = username.lowercase(Locale.ROOT)
            core.get("/api/v2/profiles?username=${normalized}", session())
                .getJSONObject("profile").getString("id")
        } catch (e: CoreError) {
            if (e.status == 404) null else throw e
        }
    }

    /** Deletes a post; failures throw. */
    suspend fun delete(id: String) {
        core.post("/api/v2/social/posts/$id/delete", JSONObject(), session())
    }

    /** Reports a post; [reason] must be one of [REPORT_REASONS]. Failures throw. */
    suspend fun report(id: String, reason: String) {
        require(reason in REPORT_REASONS)
        core.post(
            "/api/v2/social/posts/$id/report",
            JSONObject().put("reason", reason), session(),
        )
    }

    /** Blocks a profile; failures throw. */
    suspend fun block(profileId: String) {
        core.post(
            "/api/v2/profiles/$profileId/block",
            JSONObject().put("enabled", true), session(),
        )
    }

    /** Sets the follow state to [on]. */
    suspend fun follow(profileId: String, on: Boolean) {
        core.post(
            "/api/v2/profiles/$profileId/follow",
            JSONObject().put("enabled", on), session(),
        )
    }

    /** Activity items; entries without a well-formed actor and post id are dropped. */
    suspend fun activity(): List<ActivityItem> {
        val s = core.get("/api/v2/social/activity", session())
        val items = s.optJSONArray("items") ?: JSONArray()
        // Only lowercase hex and dashes, exactly 36 characters. An uppercase UUID is rejected.
        val uuid = Regex("[0-9a-f-]{36}")
        return (0 until items.length()).map { s -> items.getJSONObject(s) }.mapNotNull { s ->
            val actor = s.optString("actor")
            val post = s.optString("post")
            // Rows failing either check are dropped silently rather than failing the whole list.
            if (!uuid.matches(actor) || !uuid.matches(post)) return@mapNotNull null
            ActivityItem(
                actor,
                s.optString("name").ifBlank { "Momentum member" },
                s.optLong("at"),
                post,
                s.optString("action").startsWith("replied"),
            )
        }
    }

    /** Bounded people search. */
    suspend fun people(query: String): List<Person> {
        // Unlike timeline, an empty query is still sent, as an empty q parameter.
        val q = java.net.URLEncoder.encode(query.trim().take(100), "UTF-8")
        val s = core.get("/api/v2/social/people?q=$q", session())
        val items = s.optJSONArray("items") ?: s.optJSONArray("users") ?: JSONArray()
        return (0 until items.length()).map { items.getJSONObject(it) }.map {
            Person(
                it.getString("id"),
                it.optString("displayName").ifBlank { it.optString("name") }.ifBlank { "Momentum member" },
                it.optString("username").takeIf { value -> value.isNotBlank() && value != "null" },
                it.optBoolean("following"),
                it.optBoolean("requested"),
                if (!it.isNull("photo") && it.optString("photo").isNotBlank())
                    ProfileClient.version(it) else null,
            )
        }
    }

    /** Fetches one media item through the authenticated, size-capped read. */
    suspend fun media(path: String, maxBytes: Int = 25 * 1024 * 1024): ByteArray =
        core.bytes(path, session(), maxBytes).first

    /**
     * Only 36 characters of lowercase hex or dashes are accepted, so no slash or query text can
     * reach the request path.
     */
    private fun checkedId(id: String): String =
        id.takeIf { it.matches(Regex("[0-9a-f-]{36}")) }
            ?: throw IllegalArgumentException("Unexpected profile id.")

    /**
     * Post ids are 1 to 64 letters, digits or dashes; anything else throws before a request is
     * made.
     */
    private fun checkedPost(id: String): String =
        id.takeIf { it.matches(Regex("[A-Za-z0-9-]{1,64}")) }
            ?: throw IllegalArgumentException("Unexpected post id.")

    private fun cards(response: JSONObject): List<Person> {
        val items = response.optJSONArray("items") ?: JSONArray()
        // Rows for which Person.card yields null are dropped.
        return (0 until items.length()).mapNotNull {
            Person.card(items.getJSONObject(it))
        }
    }

    /** Suggested profiles; [limit] is clamped to 1..50. */
    suspend fun suggestions(limit: Int = 30): List<Person> =
        cards(core.get("/api/v2/social/suggestions?limit=${limit.coerceIn(1, 50)}", session()))

    /** Dismisses one suggestion. */
    suspend fun dismissSuggestion(profileId: String) {
        core.post("/api/v2/social/suggestions/${checkedId(profileId)}/dismiss",
            JSONObject(), session())
    }

    /** Marks or unmarks a post as not interesting. */
    suspend fun notInterested(postId: String, on: Boolean) {
        val path = "/api/v2/social/posts/${checkedPost(postId)}/not-interested"
        // Marking uses POST and unmarking uses DELETE on the same path.
        if (on) core.post(path, JSONObject(), session())
        else core.delete(path, JSONObject(), session())
    }

    /** The account's close friends. */
    suspend fun closeFriends(): List<Person> =
        cards(core.get("/api/v2/social/close-friends", session()))

    /** Adds or removes a close friend. */
    suspend fun setCloseFriend(profileId: String, on: Boolean) {
        val path = "/api/v2/social/close-friends/${checkedId(profileId)}"
        // Adding uses PUT and removing uses DELETE on the same path.
        if (on) core.put(path, JSONObject(), session())
        else core.delete(path, JSONObject(), session())
    }

    /** Mute rows carry card data plus independent posts/stories flags. */
    suspend fun mutes(): List<Mute> {
        val response = core.get("/api/v2/social/mutes", session())
        val items = response.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull {
            val item = items.getJSONObject(it)
            // A row that Person.card cannot turn into a card is skipped together with its flags.
            Person.card(item)?.let { person ->
                Mute(person, item.optBoolean("posts"), item.optBoolean("stories"))
            }
        }
    }

    suspend fun setMute(profileId: String, posts: Boolean, stories: Boolean) {
        // With both flags false, the mute is removed with DELETE instead of storing an all-false
        // row.
        if (!posts && !stories) return unmute(profileId)
        val path = "/api/v2/social/mutes/${checkedId(profileId)}"
        val body = JSONObject().put("posts", posts).put("stories", stories)
        core.put(path, body, session())
    }

    suspend fun unmute(profileId: String) {
        // The id is checked before the request, as in setMute.
        core.delete("/api/v2/social/mutes/${checkedId(profileId)}", JSONObject(), session())
    }

    companion object {
        const val CAPTION_LIMIT = 2200
        const val PULSE_LIMIT = 500

        /** The report categories accepted by [report]. */
        val REPORT_REASONS = listOf("Spam", "Harassment", "Unsafe content", "Other")

        /** A fresh client id for one composition. */
        fun newClientId(): String = UUID.randomUUID().toString()
    }
}
