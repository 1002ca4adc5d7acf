// Test stand-in for the Core backend (not the real service): people tagged on posts, and each tagged person's answer.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** [profileId] tagged on [postId] by [by]; it shows on their profile once they approve it. */
class PostTag(val id: String, val postId: String, val profileId: String, val by: String, val at: Long, var approved: Boolean = false)

class TagsData {
    val tags = LinkedHashMap<String, PostTag>()

    fun load(seed: JSONObject, state: StandInState) {
        tags.clear()
    }
}

/** Tagging people on your posts; the tagged person lists, approves or removes their tags. */
fun Routes.tagsArea(state: StandInState) {
    fun mine(call: Call): PostTag {
        val me = call.user()
        return state.tags.tags[call.param(1)]?.takeIf { it.profileId == me.id }
            ?: throw Refusal(404, "This tag isn't there any more.", "not_found")
    }

    // Only the author tags, and only someone who may see the post; tagging the same person again is the same tag.
    post("/api/v2/posts/([A-Za-z0-9-]{1,64})/tags") { call ->
        val me = call.user()
        val post = state.social.posts[call.param(1)]?.takeIf { it.author == me.id }
            ?: throw Refusal(404, "This post isn't available.", "not_found")
        val who = state.users[call.text("profileId")]?.takeIf { it.visible && it.id != me.id }
            ?: throw Refusal(404, "This profile isn't available.", "not_found")
        if (!state.canSee(who, post)) throw Refusal(403, "${who.name} can't see this post.", "forbidden")
        val tag = state.tags.tags.values.firstOrNull { it.postId == post.id && it.profileId == who.id }
            ?: PostTag(StandInState.newId(), post.id, who.id, me.id, state.now()).also { state.tags.tags[it.id] = it }
        Reply.json(JSONObject().put("tag", JSONObject().put("id", tag.id).put("approved", tag.approved)))
    }

    // Newest first; profileId is who tagged; the cursor is an offset.
    get("/api/v2/profiles/me/tags") { call ->
        val me = call.user()
        val all = state.tags.tags.values.filter { it.profileId == me.id }.sortedByDescending { it.at }
        val from = call.query["cursor"]?.toIntOrNull() ?: 0
        val page = all.drop(from).take(call.limit(100, 100))
        val body = JSONObject().put("items", JSONArray(page.map {
            JSONObject().put("id", it.id).put("postId", it.postId).put("profileId", it.by).put("approved", it.approved)
        }))
        if (from + page.size < all.size) body.put("nextCursor", (from + page.size).toString())
        Reply.json(body)
    }

    get("/api/v2/profiles/me/tags/([0-9a-f-]{36})/post") { call ->
        val me = call.user()
        val post = state.social.posts[mine(call).postId]?.takeIf { state.canSee(me, it) }
            ?: throw Refusal(404, "This post isn't available.", "not_found")
        Reply.json(JSONObject().put("post", state.postJson(me, post)))
    }

    post("/api/v2/tags/([0-9a-f-]{36})") { call ->
        val tag = mine(call)
        tag.approved = call.body.opt("approved") as? Boolean ?: throw Refusal(400, "The request is missing \"approved\".", "bad_request")
        Reply.json(JSONObject().put("tag", JSONObject().put("id", tag.id).put("approved", tag.approved)))
    }

    delete("/api/v2/tags/([0-9a-f-]{36})") { call ->
        state.tags.tags.remove(mine(call).id)
        Reply.json()
    }
}
