// Test stand-in for the Core backend (not the real service): profiles, follows, highlights and people search.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** A named set of its owner's stories, which stay in it after they leave the profile. */
class HighlightRow(val id: String, val owner: String, val title: String, val storyIds: List<String>, val cover: String?)

/** Who follows whom, and pending requests to follow private profiles. A profile's id is its user's id. */
class ProfilesData {
    /** (follower, followed) → since (epoch ms). */
    val follows = LinkedHashMap<Pair<String, String>, Long>()
    /** (requester, private profile) → asked at. */
    val requests = LinkedHashMap<Pair<String, String>, Long>()

    fun follows(from: String, to: String) = (from to to) in follows
    fun requested(from: String, to: String) = (from to to) in requests

    /** (blocker, blocked) → since. */
    val blocks = LinkedHashMap<Pair<String, String>, Long>()
    /** Reports sent: (reporter, profile, reason). */
    val reports = mutableListOf<Triple<String, String, String>>()
    /** (owner, friend) → added at. */
    val closeFriends = LinkedHashMap<Pair<String, String>, Long>()
    /** (user, profile) suggestions the user removed. */
    val dismissed = HashSet<Pair<String, String>>()
    /** userId → (version, mime, bytes) of the profile photo. */
    val photos = HashMap<String, Triple<String, String, ByteArray>>()
    /** Highlights by id, oldest first. */
    val highlights = LinkedHashMap<String, HighlightRow>()

    /** Per profile id: website, appNumberVisible, archiveEnabled, hideLikeCounts as last saved (absent = default). */
    val settings = HashMap<String, JSONObject>()
    fun setting(id: String, key: String, default: Any?): Any? = settings[id]?.takeIf { it.has(key) }?.opt(key) ?: default

    /** Seed: `follows: [[fromId, toId], …]`, `followRequests: [[fromId, toId], …]`. */
    fun load(seed: JSONObject, state: StandInState) {
        follows.clear()
        requests.clear()
        settings.clear()
        listOf(blocks, closeFriends, photos, highlights).forEach { it.clear() }
        reports.clear()
        dismissed.clear()
        for ((key, into) in listOf("follows" to follows, "followRequests" to requests)) {
            val list = seed.optJSONArray(key) ?: JSONArray()
            for (i in 0 until list.length()) {
                val pair = list.getJSONArray(i)
                into[state.seedUser(pair.getString(0)).id to state.seedUser(pair.getString(1)).id] = state.now() - StandInState.DAY
            }
        }
    }
}

/** The user a seed entry names by id, or a startup error. */
internal fun StandInState.seedUser(id: String): User = users[id] ?: error("The seed names an unknown user: $id")

/** A user whose deletion is pending has no public presence. */
internal val User.visible: Boolean get() = lifecycle == "active"

/** True when [viewer] may see [owner]'s posts: their own, a public profile, or one they follow. */
internal fun StandInState.canSeeProfile(viewer: User, owner: User) =
    viewer.id == owner.id || (owner.visible && (!owner.private || profiles.follows(viewer.id, owner.id)))

/** `me` or a profile id from the path, or a 404. */
internal fun StandInState.profileOf(call: Call, id: String): User =
    if (id == "me") call.user()
    else users[id]?.takeIf { it.visible } ?: throw Refusal(404, "This profile isn't available.", "not_found")

internal fun StandInState.profileJson(viewer: User, user: User): JSONObject = JSONObject()
    .put("id", user.id).put("username", user.username).put("displayName", user.name).put("name", user.name)
    .put("bio", user.bio).put("private", user.private).put("isOwner", viewer.id == user.id)
    .put("following", profiles.follows(viewer.id, user.id)).put("requested", profiles.requested(viewer.id, user.id))
    .put("website", profiles.setting(user.id, "website", JSONObject.NULL))
    .put("appNumberVisible", profiles.setting(user.id, "appNumberVisible", false))
    .put("archiveEnabled", profiles.setting(user.id, "archiveEnabled", true))
    .put("hideLikeCounts", profiles.setting(user.id, "hideLikeCounts", false))
    .putPhoto(this, user)
    .put(
        "counts", JSONObject()
            .put("posts", social.posts.values.count { it.author == user.id && it.kind != "story" })
            .put("followers", profiles.follows.keys.count { it.second == user.id && users[it.first]?.visible == true })
            .put("following", profiles.follows.keys.count { it.first == user.id && users[it.second]?.visible == true }),
    )

/** ProfileClient.card / SocialClient.people shape (`id` key). */
internal fun StandInState.cardJson(viewer: User, user: User): JSONObject = JSONObject()
    .put("id", user.id).put("displayName", user.name).put("name", user.name).put("username", user.username)
    .put("following", profiles.follows(viewer.id, user.id)).put("requested", profiles.requested(viewer.id, user.id))
    .put("private", user.private)
    .putPhoto(this, user)

/** `photo` and `photoVersion` when [user] has a profile photo. */
internal fun JSONObject.putPhoto(state: StandInState, user: User): JSONObject = apply {
    state.profiles.photos[user.id]?.let { (version, _, _) -> put("photo", "/api/v2/profiles/${user.id}/photo?v=$version").put("photoVersion", version) }
}

/** Person.card shape (`profileId` key) for suggestions and close friends. */
internal fun StandInState.personJson(viewer: User, user: User): JSONObject = JSONObject()
    .put("profileId", user.id).put("name", user.name).put("username", user.username).put("private", user.private)
    .put("following", profiles.follows(viewer.id, user.id)).put("requested", profiles.requested(viewer.id, user.id))
    .putPhoto(this, user)

/** `?limit=` clamped to 1..[max], [default] when absent. */
internal fun Call.limit(default: Int, max: Int = 50): Int = (query["limit"]?.toIntOrNull() ?: default).coerceIn(1, max)

/** Profile pages, follow, people search, suggestions and follow requests. */
fun Routes.profilesArea(state: StandInState) {
    val id = "(me|[0-9a-f-]{36})"

    get("/api/v2/profiles/me/requests") { call ->
        val me = call.user()
        val items = JSONArray()
        state.profiles.requests.entries.filter { it.key.second == me.id }.sortedByDescending { it.value }.forEach {
            state.users[it.key.first]?.takeIf { u -> u.visible }?.let { u -> items.put(JSONObject().put("profile", state.cardJson(me, u))) }
        }
        Reply.json(JSONObject().put("items", items))
    }

    // Accepting makes the requester a follower; declining drops the request.
    post("/api/v2/profiles/me/requests/([0-9a-f-]{36})") { call ->
        val me = call.user()
        val accept = call.body.opt("accept") as? Boolean ?: throw Refusal(400, "The request is missing \"accept\".", "bad_request")
        val pair = call.param(1) to me.id
        state.profiles.requests.remove(pair) ?: throw Refusal(404, "That request isn't pending.", "not_found")
        if (accept) state.profiles.follows[pair] = state.now()
        Reply.json()
    }

    get("/api/v2/profiles/$id") { call ->
        val me = call.user()
        Reply.json(JSONObject().put("profile", state.profileJson(me, state.profileOf(call, call.param(1)))))
    }

    // Only the fields sent change; a bad value refuses the whole edit, a taken username is a 409.
    // A profile by its username (lower case); no one by that name is a 404.
    get("/api/v2/profiles") { call ->
        val me = call.user()
        val name = call.query["username"] ?: ""
        val user = state.users.values.firstOrNull { it.visible && it.username == name }
            ?: throw Refusal(404, "No one goes by @$name.", "not_found")
        Reply.json(JSONObject().put("profile", state.profileJson(me, user)))
    }

    patch("/api/v2/profiles/me") { call ->
        val me = call.user()
        val body = call.body
        fun bad(what: String): Nothing = throw Refusal(400, what, "bad_request")
        val name = if (body.has("displayName")) body.optString("displayName").trim().takeIf { it.length in 2..60 } ?: bad("Names need 2 to 60 characters.") else null
        val username = if (body.has("username")) body.optString("username").takeIf { Regex("[A-Za-z0-9_]{3,30}").matches(it) } ?: bad("That username isn't valid.") else null
        if (username != null && state.users.values.any { it.id != me.id && it.username.equals(username, ignoreCase = true) }) {
            throw Refusal(409, "That username is taken.", "username_taken")
        }
        val bio = if (body.has("bio")) body.optString("bio").takeIf { it.length <= 160 } ?: bad("Bios are up to 160 characters.") else null
        val website = if (!body.has("website") || body.isNull("website")) null
            else body.optString("website").takeIf { it.startsWith("https://") && it.length in 12..200 && ' ' !in it } ?: bad("Websites start with https://")
        val flags = listOf("appNumberVisible", "private", "archiveEnabled", "hideLikeCounts").filter { body.has(it) }
            .associateWith { body.opt(it) as? Boolean ?: bad("\"$it\" is true or false.") }
        name?.let { me.name = it }
        username?.let { me.username = it }
        bio?.let { me.bio = it }
        val saved = state.profiles.settings.getOrPut(me.id) { JSONObject() }
        if (body.has("website")) saved.put("website", website ?: JSONObject.NULL)
        flags.forEach { (key, on) -> if (key == "private") me.private = on else saved.put(key, on) }
        Reply.json(JSONObject().put("profile", state.profileJson(me, me)))
    }

    // Following a private profile leaves a request instead; enabled=false also withdraws a request.
    post("/api/v2/profiles/$id/follow") { call ->
        val me = call.user()
        val target = state.profileOf(call, call.param(1))
        val on = call.body.opt("enabled") as? Boolean ?: throw Refusal(400, "The request is missing \"enabled\".", "bad_request")
        if (target.id == me.id) throw Refusal(400, "You can't follow yourself.", "bad_request")
        val pair = me.id to target.id
        when {
            !on -> { state.profiles.follows.remove(pair); state.profiles.requests.remove(pair) }
            state.profiles.follows(me.id, target.id) -> Unit
            target.private -> state.profiles.requests.putIfAbsent(pair, state.now())
            else -> state.profiles.follows[pair] = state.now()
        }
        Reply.json(JSONObject().put("profile", state.profileJson(me, target)))
    }

    get("/api/v2/profiles/$id/content") { call ->
        val me = call.user()
        val owner = state.profileOf(call, call.param(1))
        val kind = call.query["kind"] ?: ""
        if (kind !in setOf("feed", "flow", "pulse", "watch", "tagged", "archive")) throw Refusal(400, "Unknown content kind.", "bad_request")
        val unavailable = when {
            !state.canSeeProfile(me, owner) -> "This account is private. Follow it to see its posts."
            kind == "archive" && owner.id != me.id -> "Only the owner can see the archive."
            else -> null
        }
        if (unavailable != null) return@get Reply.json(JSONObject().put("items", JSONArray()).put("unavailable", true).put("reason", unavailable))
        // Watch videos live elsewhere, so that list is empty; tagged holds the posts whose tag the owner approved.
        val cursor = call.query["cursor"]?.toLongOrNull() ?: Long.MAX_VALUE
        val all = state.social.posts.values.filter { post ->
            post.seq < cursor && when (kind) {
                "archive" -> post.author == owner.id && post.kind == "story"
                "feed", "flow", "pulse" -> post.author == owner.id && post.kind == kind && state.canSee(me, post)
                "tagged" -> state.tags.tags.values.any { it.postId == post.id && it.profileId == owner.id && it.approved } && state.canSee(me, post)
                else -> false
            }
        }.sortedByDescending { it.seq }
        val page = all.take(call.limit(24))
        val body = JSONObject().put("items", JSONArray(page.map { state.postJson(me, it) })).put("unavailable", false)
        if (all.size > page.size) body.put("nextCursor", page.last().seq.toString())
        Reply.json(body)
    }

    get("/api/v2/profiles/me/stories") { call ->
        val me = call.user()
        val stories = state.social.posts.values.filter { it.author == me.id && it.kind == "story" && it.expires > state.now() }
        Reply.json(JSONObject().put("items", JSONArray(stories.sortedByDescending { it.seq }.map { state.postJson(me, it) })))
    }

    // A profile's highlights with their stories still kept (a story removed from the archive leaves them).
    get("/api/v2/profiles/$id/highlights") { call ->
        val me = call.user()
        val owner = state.profileOf(call, call.param(1))
        val mine = if (state.canSeeProfile(me, owner)) state.profiles.highlights.values.filter { it.owner == owner.id } else emptyList()
        val items = mine.map { h ->
            JSONObject().put("id", h.id).put("title", h.title).put("coverStoryId", h.cover ?: JSONObject.NULL)
                .put("stories", JSONArray(h.storyIds.mapNotNull { state.social.posts[it] }.map { state.postJson(me, it) }))
        }
        Reply.json(JSONObject().put("items", JSONArray(items)))
    }

    post("/api/v2/profiles/me/highlights") { call ->
        val me = call.user()
        val title = call.text("title").trim()
        if (title.length > 60) throw Refusal(400, "A highlight's title can be up to 60 characters.", "bad_request")
        val ids = StandInState.strings(call.body.optJSONArray("storyIds")).distinct()
        if (ids.size !in 1..100) throw Refusal(400, "Choose 1 to 100 stories.", "bad_request")
        if (ids.any { s -> state.social.posts[s]?.let { it.author == me.id && it.kind == "story" } != true }) {
            throw Refusal(404, "That story isn't in your archive.", "not_found")
        }
        val h = HighlightRow(StandInState.newId(), me.id, title, ids, call.body.optString("coverStoryId").takeIf { it in ids })
        state.profiles.highlights[h.id] = h
        Reply.json(JSONObject().put("id", h.id))
    }

    delete("/api/v2/profiles/me/highlights/([0-9a-f-]{36})") { call ->
        val me = call.user()
        state.profiles.highlights[call.param(1)]?.takeIf { it.owner == me.id }
            ?: throw Refusal(404, "That highlight isn't on your profile.", "not_found")
        state.profiles.highlights.remove(call.param(1))
        Reply.json()
    }

    // Name or username contains q (case-insensitive, a leading @ ignored); an empty q lists everyone but me.
    get("/api/v2/social/people") { call ->
        val me = call.user()
        val q = (call.query["q"] ?: "").trim().removePrefix("@").lowercase().take(100)
        val found = state.users.values.filter { u ->
            u.visible && if (q.isEmpty()) u.id != me.id else q in u.name.lowercase() || q in u.username
        }.sortedBy { it.name.lowercase() }
        Reply.json(JSONObject().put("items", JSONArray(found.map { state.cardJson(me, it) })))
    }

    // People I neither follow nor asked to follow, with why: someone I follow follows them, or a shared organisation.
    get("/api/v2/social/suggestions") { call ->
        val me = call.user()
        val items = state.users.values.filter { u ->
            u.visible && u.id != me.id && !state.profiles.follows(me.id, u.id) && !state.profiles.requested(me.id, u.id) &&
                (me.id to u.id) !in state.profiles.dismissed && (me.id to u.id) !in state.profiles.blocks
        }.map { u ->
            val via = state.profiles.follows.keys.firstOrNull { (a, b) -> b == u.id && state.profiles.follows(me.id, a) }
            val org = state.organizations.values.firstOrNull { me.id in it.roles && u.id in it.roles }
            val reason = via?.let { "Followed by ${state.users.getValue(it.first).name}" }
                ?: org?.let { "Also at ${it.name}" } ?: "New on Momentum"
            JSONObject().put("profileId", u.id).put("name", u.name).put("username", u.username)
                .put("reason", reason).put("private", u.private)
        }.take(call.limit(30))
        Reply.json(JSONObject().put("items", JSONArray(items)))
    }

    post("/api/v2/social/suggestions/([0-9a-f-]{36})/dismiss") { call ->
        val me = call.user()
        state.profileOf(call, call.param(1))
        state.profiles.dismissed += me.id to call.param(1)
        Reply.json()
    }

    // Followers or following, newest first, 20 a page; the cursor is the count already sent.
    get("/api/v2/profiles/$id/connections") { call ->
        val me = call.user()
        val owner = state.profileOf(call, call.param(1))
        val kind = call.query["kind"]
        if (kind != "followers" && kind != "following") throw Refusal(400, "Unknown connections kind.", "bad_request")
        if (!state.canSeeProfile(me, owner)) throw Refusal(403, "This account is private.", "private")
        val from = call.query["cursor"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val people = state.profiles.follows.entries.sortedByDescending { it.value }
            .mapNotNull { (pair, _) -> if (kind == "followers") pair.first.takeIf { pair.second == owner.id } else pair.second.takeIf { pair.first == owner.id } }
            .mapNotNull { state.users[it]?.takeIf { u -> u.visible } }
        val page = people.drop(from).take(call.limit(20))
        val body = JSONObject().put("items", JSONArray(page.map { state.cardJson(me, it) }))
        if (from + page.size < people.size) body.put("nextCursor", (from + page.size).toString())
        Reply.json(body)
    }

    // Blocking ends follows and requests both ways; enabled=false unblocks.
    post("/api/v2/profiles/$id/block") { call ->
        val me = call.user()
        val target = state.profileOf(call, call.param(1))
        val on = call.body.opt("enabled") as? Boolean ?: throw Refusal(400, "The request is missing \"enabled\".", "bad_request")
        if (target.id == me.id) throw Refusal(400, "You can't block yourself.", "bad_request")
        if (on) {
            state.profiles.blocks.putIfAbsent(me.id to target.id, state.now())
            listOf(me.id to target.id, target.id to me.id).forEach { state.profiles.follows.remove(it); state.profiles.requests.remove(it) }
        } else state.profiles.blocks.remove(me.id to target.id)
        Reply.json()
    }

    post("/api/v2/profiles/$id/report") { call ->
        val me = call.user()
        val target = state.profileOf(call, call.param(1))
        val reason = call.text("reason").take(200)
        state.profiles.reports += Triple(me.id, target.id, reason)
        Reply.json()
    }

    get("/api/v2/social/blocks") { call ->
        val me = call.user()
        val users = state.profiles.blocks.entries.filter { it.key.first == me.id }.sortedByDescending { it.value }
            .mapNotNull { state.users[it.key.second] }.map { JSONObject().put("id", it.id).put("name", it.name) }
        Reply.json(JSONObject().put("users", JSONArray(users)))
    }

    // The archive is the owner's stories; removing one deletes it.
    delete("/api/v2/profiles/me/archive/([A-Za-z0-9-]{1,64})") { call ->
        val me = call.user()
        val story = state.social.posts[call.param(1)]?.takeIf { it.author == me.id && it.kind == "story" }
            ?: throw Refusal(404, "That story isn't in your archive.", "not_found")
        state.social.posts.remove(story.id)
        Reply.json()
    }

    get("/api/v2/social/close-friends") { call ->
        val me = call.user()
        val friends = state.profiles.closeFriends.keys.filter { it.first == me.id }.mapNotNull { state.users[it.second]?.takeIf { u -> u.visible } }
        Reply.json(JSONObject().put("items", JSONArray(friends.sortedBy { it.name.lowercase() }.map { state.personJson(me, it) })))
    }

    put("/api/v2/social/close-friends/([0-9a-f-]{36})") { call ->
        val me = call.user()
        val friend = state.profileOf(call, call.param(1))
        if (friend.id == me.id) throw Refusal(400, "You can't add yourself.", "bad_request")
        state.profiles.closeFriends.putIfAbsent(me.id to friend.id, state.now())
        Reply.json()
    }

    delete("/api/v2/social/close-friends/([0-9a-f-]{36})") { call ->
        val me = call.user()
        state.profiles.closeFriends.remove(me.id to call.param(1))
        Reply.json()
    }

    // A JPEG, PNG or WebP of at most 2 MiB; each upload gets a new version.
    post("/api/v2/profiles/me/photo") { call ->
        val me = call.user()
        val mime = call.text("mime")
        if (mime !in setOf("image/jpeg", "image/png", "image/webp")) throw Refusal(400, "Photos are JPEG, PNG or WebP.", "bad_request")
        val bytes = try { java.util.Base64.getDecoder().decode(call.text("data")) } catch (_: IllegalArgumentException) {
            throw Refusal(400, "The photo isn't valid base64.", "bad_request")
        }
        if (bytes.isEmpty() || bytes.size > 2 * 1024 * 1024) throw Refusal(413, "Photos are up to 2 MB.", "too_large")
        state.profiles.photos[me.id] = Triple(StandInState.randomToken().take(12).replace('_', '-'), mime, bytes)
        Reply.json()
    }

    delete("/api/v2/profiles/me/photo") { call ->
        state.profiles.photos.remove(call.user().id)
        Reply.json()
    }

    get("/api/v2/profiles/([0-9a-f-]{36})/photo") { call ->
        call.user()
        val (version, mime, bytes) = state.profiles.photos[call.param(1)]?.takeIf { it.first == call.query["v"] }
            ?: throw Refusal(404, "No such photo.", "not_found")
        Reply.bytes(bytes, mime, headers = mapOf("ETag" to version))
    }
}
