// Test stand-in for the Core backend (not the real service): posts, photo uploads, likes, saves, reposts, comments, reports, activity, terms and trending.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** One post. Its seq is its time `at` (kept unique), so a `before` cursor works as either. */
class SocialPost(
    val id: String,
    val author: String,
    val kind: String,
    val caption: String,
    val visibility: String,
    val at: Long,
    val clientId: String?,
    val quoteId: String?,
    /** Close-friends story: only the author and those on the author's close-friends list see it. */
    val closeFriends: Boolean,
) {
    val seq: Long get() = at
    val expires: Long get() = if (kind == "story") at + StandInState.DAY else 0L
    /** userId → when. */
    val likes = LinkedHashMap<String, Long>()
    val reposts = LinkedHashMap<String, Long>()
    val saves = LinkedHashSet<String>()
    val comments = mutableListOf<SocialComment>()
    /** Who marked it "not interested". */
    val notInterested = LinkedHashSet<String>()
    /** (userId, reason), in the order sent. */
    val reports = mutableListOf<Pair<String, String>>()
}

/** A reply under a post; [parentId] another reply of the same post, or null. Its seq is its time. */
class SocialComment(val id: String, val actor: String, val content: String, val at: Long, val parentId: String?, val clientId: String)

class SocialData {
    val posts = LinkedHashMap<String, SocialPost>()
    /** userId → accepted terms version. */
    val terms = HashMap<String, Int>()
    /** (muter, muted) → (posts, stories) muted; the muted person isn't told. */
    val mutes = LinkedHashMap<Pair<String, String>, Pair<Boolean, Boolean>>()
    private var last = 0L

    /** A fresh, strictly increasing time for a new post. */
    fun stamp(now: Long): Long = maxOf(now, last + 1).also { last = it }

    /**
     * Seed: `posts: [{id, author, kind, caption, visibility?, minutesAgo, likedBy?, savedBy?}]`;
     * users' `socialTerms` (a version) marks accepted terms.
     */
    fun load(seed: JSONObject, state: StandInState) {
        posts.clear()
        terms.clear()
        mutes.clear()
        last = 0L
        val users = seed.optJSONArray("users") ?: JSONArray()
        for (i in 0 until users.length()) {
            val u = users.getJSONObject(i)
            if (u.has("socialTerms")) terms[u.getString("id")] = u.getInt("socialTerms")
        }
        val list = seed.optJSONArray("posts") ?: JSONArray()
        val seeded = (0 until list.length()).map { list.getJSONObject(it) }.sortedByDescending { it.optLong("minutesAgo") }
        for (p in seeded) {
            val at = stamp(state.now() - p.optLong("minutesAgo") * 60_000)
            val post = SocialPost(
                StandInState.uuid(p.getString("id")), state.seedUser(p.getString("author")).id, p.getString("kind"),
                p.optString("caption"), p.optString("visibility", "public"), at, null, null, false,
            )
            require(post.kind in KINDS) { "Bad post kind ${post.kind}" }
            StandInState.strings(p.optJSONArray("likedBy")).forEach { post.likes[state.seedUser(it).id] = at + 60_000 }
            StandInState.strings(p.optJSONArray("savedBy")).forEach { post.saves += state.seedUser(it).id }
            posts[post.id] = post
        }
    }

    companion object {
        val KINDS = setOf("feed", "flow", "pulse", "story")
        const val TERMS_VERSION = 1
        const val PAGE = 20
        val HASHTAG = Regex("#([\\p{L}\\p{N}_]{1,50})")
    }
}

/** Whether [viewer] may see [post]: own posts always; others by visibility, privacy and story expiry. */
internal fun StandInState.canSee(viewer: User, post: SocialPost): Boolean {
    if (post.author == viewer.id) return true
    val author = users[post.author] ?: return false
    // Neither sees the other's posts once one has blocked the other.
    if ((viewer.id to author.id) in profiles.blocks || (author.id to viewer.id) in profiles.blocks) return false
    if ((post.closeFriends && (author.id to viewer.id) !in profiles.closeFriends) || (post.kind == "story" && post.expires <= now())) return false
    if (!canSeeProfile(viewer, author)) return false
    return post.visibility == "public" || profiles.follows(viewer.id, author.id)
}

/** The Post shape SocialClient parses, as [viewer] sees it. */
internal fun StandInState.postJson(viewer: User, post: SocialPost, nested: Boolean = false): JSONObject {
    val author = users.getValue(post.author)
    val json = JSONObject()
        .put("id", post.id).put("seq", post.seq).put("author", author.id).put("name", author.name)
        .put("username", author.username).put("kind", post.kind).put("caption", post.caption)
        .put("visibility", post.visibility).put("media", reels.mediaJson(post.id)).put("at", post.at)
        .put("following", profiles.follows(viewer.id, author.id))
        .put("liked", viewer.id in post.likes).put("saved", viewer.id in post.saves).put("likes", post.likes.size)
        .put("reposted", viewer.id in post.reposts).put("reposts", post.reposts.size).put("comments", post.comments.size)
        .put("likesHidden", profiles.setting(author.id, "hideLikeCounts", false)).put("closeFriends", post.closeFriends).put("notInterested", viewer.id in post.notInterested)
    if (post.expires != 0L) json.put("expires", post.expires)
    if (post.kind == "flow") reels.audioJson(post, this)?.let { json.put("audio", it) }
    orgPages.authored[post.id]?.let { orgPages.pages[it] }?.let { json.put("organization", orgRefJson(viewer, it)).put("name", it.name) }
    if (post.quoteId != null && !nested) {
        val quoted = social.posts[post.quoteId]?.takeIf { canSee(viewer, it) }
        if (quoted != null) json.put("quote", postJson(viewer, quoted, nested = true)) else json.put("quoteUnavailable", true)
    }
    return json
}

/** Timelines, posting, like/save/repost, activity, terms and trending hashtags. */
fun Routes.socialArea(state: StandInState) {
    fun visiblePost(call: Call, id: String): Pair<User, SocialPost> {
        val me = call.user()
        val post = state.social.posts[id]?.takeIf { state.canSee(me, it) }
            ?: throw Refusal(404, "This post isn't available.", "not_found")
        return me to post
    }

    fun enabled(call: Call): Boolean =
        call.body.opt("enabled") as? Boolean ?: throw Refusal(400, "The request is missing \"enabled\".", "bad_request")

    // following = people I follow and me; explore = everything I may see; saved = what I saved.
    // Newest first, 20 a page, `before` a seq; q filters by caption or name, `#tag` by hashtag.
    get("/api/v2/social/posts") { call ->
        val me = call.user()
        val kind = call.query["kind"] ?: ""
        val scope = call.query["scope"] ?: ""
        if (kind !in SocialData.KINDS || scope !in setOf("following", "explore", "saved")) {
            throw Refusal(400, "Unknown timeline.", "bad_request")
        }
        val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val q = (call.query["q"] ?: "").trim().lowercase()
        val tag = q.takeIf { it.startsWith("#") }?.removePrefix("#")
        val all = state.social.posts.values.filter { post ->
            post.kind == kind && post.seq < before && state.canSee(me, post) && when (scope) {
                "following" -> post.author == me.id || state.profiles.follows(me.id, post.author)
                "saved" -> me.id in post.saves
                else -> true
            } && when {
                q.isEmpty() -> true
                tag != null -> SocialData.HASHTAG.findAll(post.caption).any { it.groupValues[1].lowercase() == tag }
                else -> q in post.caption.lowercase() || q in state.users.getValue(post.author).name.lowercase()
            }
        }.sortedByDescending { it.seq }
        val page = all.take(SocialData.PAGE)
        Reply.json(JSONObject().put("posts", JSONArray(page.map { state.postJson(me, it) })).put("hasMore", all.size > page.size))
    }

    // A text post; the same clientId from the same author gives back the post already made.
    post("/api/v2/social/posts") { call ->
        val me = call.user()
        val clientId = call.text("clientId")
        state.social.posts.values.firstOrNull { it.author == me.id && it.clientId == clientId }?.let {
            return@post Reply.json(JSONObject().put("post", state.postJson(me, it)))
        }
        if (state.social.terms[me.id] != SocialData.TERMS_VERSION) throw Refusal(403, "Accept the community terms before posting.", "terms_required")
        val kind = call.text("kind")
        if (kind !in SocialData.KINDS) throw Refusal(400, "Unknown post kind.", "bad_request")
        val caption = call.body.optString("caption").trim()
        val limit = if (kind == "pulse") 500 else 2200
        if (caption.length > limit) throw Refusal(400, "Captions can be up to $limit characters.", "caption_too_long")
        val visibility = call.body.optString("visibility", "public")
        if (visibility !in setOf("public", "followers")) throw Refusal(400, "Unknown visibility.", "bad_request")
        // Photos (and Pulse videos) come through /social/media, reel videos through the reels uploads.
        val media = state.reels.claim(me, call.body.optJSONArray("media"))
        if (caption.isEmpty() && media.isEmpty()) throw Refusal(400, "Write something to post.", "empty_post")
        val asOrg = if (!call.body.has("asOrganization")) null
            else state.orgPages.pages[call.body.optString("asOrganization")]?.takeIf { state.canPostAs(me, it) }
                ?: throw Refusal(403, "You can't post for that organization.", "forbidden")
        val quoteId = call.body.optString("quoteId").ifEmpty { null }
        if (quoteId != null && state.social.posts[quoteId]?.let { state.canSee(me, it) } != true) {
            throw Refusal(404, "The post you're quoting isn't available.", "not_found")
        }
        val closeFriends = kind == "story" && call.body.optString("audience") == "close_friends"
        val post = SocialPost(StandInState.newId(), me.id, kind, caption, visibility, state.social.stamp(state.now()), clientId, quoteId, closeFriends)
        state.social.posts[post.id] = post
        state.reels.attach(post, media, call.body.optJSONObject("reel"), state)
        asOrg?.let { state.orgPages.authored[post.id] = it.id; it.audit += Triple("Posted to ${kind.replaceFirstChar(Char::uppercase)}", me.id, post.at) }
        Reply.json(JSONObject().put("post", state.postJson(me, post)))
    }

    // A photo or video sent whole as base64; it is kept with the reels' media and served at /api/v2/media/{id}.
    post("/api/v2/social/media") { call ->
        val me = call.user()
        val mime = call.text("mime")
        if (call.text("kind") !in SocialData.KINDS || mime !in setOf("image/jpeg", "image/png", "image/webp", "video/mp4")) {
            throw Refusal(400, "Photos are JPEG, PNG or WebP; videos are MP4.", "bad_request")
        }
        val data = try { java.util.Base64.getDecoder().decode(call.text("data")) } catch (_: IllegalArgumentException) {
            throw Refusal(400, "The file isn't valid base64.", "bad_request")
        }
        val media = ReelMedia(StandInState.newId(), me.id, mime, if (mime == "video/mp4") "video" else "photo", data)
        state.reels.media[media.id] = media
        Reply.json(JSONObject().put("media", JSONObject().put("id", media.id).put("mime", media.mime).put("url", "/api/v2/media/${media.id}")))
    }

    get("/api/v2/social/posts/([A-Za-z0-9-]{1,64})") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        Reply.json(JSONObject().put("post", state.postJson(me, post)))
    }

    post("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/like") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        if (enabled(call)) post.likes.putIfAbsent(me.id, state.now()) else post.likes.remove(me.id)
        Reply.json(JSONObject().put("post", state.postJson(me, post)))
    }

    post("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/save") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        if (enabled(call)) post.saves += me.id else post.saves -= me.id
        Reply.json(JSONObject().put("post", state.postJson(me, post)))
    }

    post("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/repost") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        if (enabled(call)) post.reposts.putIfAbsent(me.id, state.now()) else post.reposts.remove(me.id)
        Reply.json(JSONObject().put("post", state.postJson(me, post)))
    }

    // Replies, newest first, 50 a page; `before` is the seq of the last one seen.
    get("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/comments") { call ->
        val (_, post) = visiblePost(call, call.param(1))
        val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val all = post.comments.filter { it.at < before }.sortedByDescending { it.at }
        val page = all.take(50)
        val items = page.map { c ->
            JSONObject().put("id", c.id).put("seq", c.at).put("name", state.users.getValue(c.actor).name)
                .put("content", c.content).put("at", c.at).put("parentId", c.parentId ?: JSONObject.NULL)
                .put("actor", c.actor).put("client_id", c.clientId)
        }
        val body = JSONObject().put("comments", JSONArray(items)).put("hasMore", all.size > page.size)
        Reply.json(body.put("nextBefore", if (all.size > page.size) page.last().at.toString() else JSONObject.NULL))
    }

    // A reply, up to 2200 characters, under the post or under one of its replies; a repeated clientId is the same reply.
    post("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/comments") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        val clientId = call.text("clientId")
        post.comments.firstOrNull { it.actor == me.id && it.clientId == clientId }?.let { return@post Reply.json() }
        if (state.social.terms[me.id] != SocialData.TERMS_VERSION) throw Refusal(403, "Accept the community terms before replying.", "terms_required")
        val content = call.body.optString("content").trim()
        if (content.isEmpty()) throw Refusal(400, "Write something to reply.", "empty_reply")
        if (content.length > 2200) throw Refusal(400, "Replies can be up to 2200 characters.", "reply_too_long")
        val parentId = call.body.optString("parentId").ifEmpty { null }
        if (parentId != null && post.comments.none { it.id == parentId }) throw Refusal(404, "That reply isn't available.", "not_found")
        post.comments += SocialComment(StandInState.newId(), me.id, content, state.social.stamp(state.now()), parentId, clientId)
        Reply.json()
    }

    // Only the author deletes a post.
    post("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/delete") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        if (post.author != me.id) throw Refusal(403, "You can only delete your own posts.", "forbidden")
        state.social.posts.remove(post.id)
        Reply.json()
    }

    post("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/report") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        val reason = call.text("reason")
        if (reason !in setOf("Spam", "Harassment", "Unsafe content", "Other")) throw Refusal(400, "Unknown reason.", "bad_request")
        if (post.author == me.id) throw Refusal(400, "You can't report your own post.", "bad_request")
        post.reports += me.id to reason
        Reply.json()
    }

    post("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/not-interested") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        post.notInterested += me.id
        Reply.json()
    }

    delete("/api/v2/social/posts/([A-Za-z0-9-]{1,64})/not-interested") { call ->
        val (me, post) = visiblePost(call, call.param(1))
        post.notInterested -= me.id
        Reply.json()
    }

    // Whom I muted, and what of theirs: posts, stories or both. The app filters its own lists by it.
    get("/api/v2/social/mutes") { call ->
        val me = call.user()
        val items = state.social.mutes.filterKeys { it.first == me.id }.mapNotNull { (pair, what) ->
            state.users[pair.second]?.takeIf { it.visible }?.let { u ->
                JSONObject().put("profileId", u.id).put("name", u.name).put("username", u.username).put("private", u.private)
                    .put("posts", what.first).put("stories", what.second)
            }
        }
        Reply.json(JSONObject().put("items", JSONArray(items)))
    }

    put("/api/v2/social/mutes/([0-9a-f-]{36})") { call ->
        val me = call.user()
        val target = state.profileOf(call, call.param(1))
        if (target.id == me.id) throw Refusal(400, "You can't mute yourself.", "bad_request")
        val posts = call.body.opt("posts") as? Boolean ?: throw Refusal(400, "The request is missing \"posts\".", "bad_request")
        val stories = call.body.opt("stories") as? Boolean ?: throw Refusal(400, "The request is missing \"stories\".", "bad_request")
        if (posts || stories) state.social.mutes[me.id to target.id] = posts to stories else state.social.mutes.remove(me.id to target.id)
        Reply.json()
    }

    delete("/api/v2/social/mutes/([0-9a-f-]{36})") { call ->
        val me = call.user()
        state.social.mutes.remove(me.id to call.param(1)) ?: throw Refusal(404, "You haven't muted them.", "not_found")
        Reply.json()
    }

    // Others' likes, reposts and replies on my posts, and new followers (no post, so the app skips those rows). Newest first.
    get("/api/v2/social/activity") { call ->
        val me = call.user()
        val rows = mutableListOf<Triple<String, Long, JSONObject>>()
        for (post in state.social.posts.values.filter { it.author == me.id }) {
            for ((action, who) in listOf("liked your post" to post.likes, "reposted your post" to post.reposts)) {
                who.filterKeys { it != me.id }.forEach { (actor, at) -> rows += Triple(actor, at, JSONObject().put("post", post.id).put("action", action)) }
            }
            post.comments.filter { it.actor != me.id }.forEach { c ->
                rows += Triple(c.actor, c.at, JSONObject().put("post", post.id).put("action", "replied: ${c.content}"))
            }
        }
        state.profiles.follows.filterKeys { it.second == me.id }.forEach { (pair, at) ->
            rows += Triple(pair.first, at, JSONObject().put("action", "started following you"))
        }
        val items = rows.filter { state.users[it.first]?.visible == true }.sortedByDescending { it.second }.take(50).map { (actor, at, row) ->
            row.put("actor", actor).put("name", state.users.getValue(actor).name).put("at", at)
        }
        Reply.json(JSONObject().put("items", JSONArray(items)))
    }

    get("/api/v2/social/config") { call ->
        val me = call.user()
        Reply.json(
            JSONObject().put("termsAccepted", state.social.terms[me.id] == SocialData.TERMS_VERSION)
                .put("termsVersion", SocialData.TERMS_VERSION),
        )
    }

    post("/api/v2/social/terms") { call ->
        val me = call.user()
        if (call.body.opt("accept") != true) throw Refusal(400, "Accept the terms to continue.", "bad_request")
        state.social.terms[me.id] = SocialData.TERMS_VERSION
        Reply.json(JSONObject().put("termsAccepted", true).put("termsVersion", SocialData.TERMS_VERSION))
    }

    // Hashtags in the captions of the posts I may see: posts per tag, their kinds, and whether one is from the last day.
    get("/api/v2/social/trending") { call ->
        val me = call.user()
        val byTag = LinkedHashMap<String, MutableList<SocialPost>>()
        state.social.posts.values.filter { state.canSee(me, it) }.forEach { post ->
            SocialData.HASHTAG.findAll(post.caption).map { it.groupValues[1].lowercase() }.toSet()
                .forEach { byTag.getOrPut(it) { mutableListOf() } += post }
        }
        val items = byTag.entries.sortedWith(compareByDescending<Map.Entry<String, List<SocialPost>>> { it.value.size }.thenByDescending { e -> e.value.maxOf { it.at } })
            .take(call.limit(10)).map { (tag, posts) ->
                JSONObject().put("tag", "#$tag").put("posts", posts.size)
                    .put("kinds", JSONArray(posts.map { it.kind }.distinct()))
                    .put("recent", posts.any { it.at > state.now() - StandInState.DAY })
            }
        Reply.json(JSONObject().put("items", JSONArray(items)))
    }
}
