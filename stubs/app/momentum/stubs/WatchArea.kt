// Test stand-in for the Core backend (not the real service): the Watch API's video lists, served by the same process.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

class Channel(val id: String, val name: String, val owner: String, val subscribers: LinkedHashSet<String>)

class Video(
    val id: String,
    val channel: String,
    val title: String,
    val description: String,
    val category: String,
    /** "video" or "short". */
    val kind: String,
    /** Seconds. */
    val duration: Double,
    val width: Int,
    val height: Int,
    val created: Long,
    var views: Int,
) {
    val likes = LinkedHashSet<String>()
    val saves = LinkedHashSet<String>()
}

class WatchData {
    val channels = LinkedHashMap<String, Channel>()
    val videos = LinkedHashMap<String, Video>()
    /** (userId, videoId) → last watched; filled as videos are viewed. */
    val history = LinkedHashMap<Pair<String, String>, Long>()

    /**
     * Seed `watch`: `channels: [{id, owner, name, subscribers[]}]`,
     * `videos: [{id, channel, title, description, category, kind, duration, width, height, views, daysAgo}]`.
     */
    fun load(seed: JSONObject, state: StandInState) {
        channels.clear()
        videos.clear()
        history.clear()
        val watch = seed.optJSONObject("watch") ?: return
        val cs = watch.optJSONArray("channels") ?: JSONArray()
        for (i in 0 until cs.length()) {
            val c = cs.getJSONObject(i)
            val subscribers = StandInState.strings(c.optJSONArray("subscribers")).mapTo(LinkedHashSet()) { state.seedUser(it).id }
            val channel = Channel(StandInState.uuid(c.getString("id")), c.getString("name"), state.seedUser(c.getString("owner")).id, subscribers)
            channels[channel.id] = channel
        }
        val vs = watch.optJSONArray("videos") ?: JSONArray()
        for (i in 0 until vs.length()) {
            val v = vs.getJSONObject(i)
            val video = Video(
                StandInState.uuid(v.getString("id")), v.getString("channel").also { require(it in channels) { "Unknown channel $it" } },
                v.getString("title"), v.optString("description"), v.getString("category"), v.optString("kind", "video"),
                v.getDouble("duration"), v.getInt("width"), v.getInt("height"),
                state.now() - v.optLong("daysAgo") * StandInState.DAY, v.optInt("views"),
            )
            require(video.category in CATEGORIES && video.kind in setOf("video", "short")) { "Bad category or kind in video ${video.id}" }
            videos[video.id] = video
        }
    }

    companion object {
        val CATEGORIES = listOf("Music", "Technology", "Learning", "Travel", "Gaming", "Lifestyle")
        const val PAGE = 12
    }
}

internal fun StandInState.channelJson(me: User, c: Channel): JSONObject = JSONObject()
    .put("id", c.id).put("name", c.name).put("owned", c.owner == me.id)
    .put("subscribers", c.subscribers.size).put("subscribed", me.id in c.subscribers)

internal fun StandInState.videoJson(me: User, v: Video): JSONObject = JSONObject()
    .put("id", v.id).put("title", v.title).put("description", v.description).put("category", v.category)
    .put("kind", v.kind).put("duration", v.duration).put("width", v.width).put("height", v.height)
    .put("views", v.views).put("likes", v.likes.size).put("liked", me.id in v.likes).put("saved", me.id in v.saves)
    .put("created", v.created).put("channel", channelJson(me, watch.channels.getValue(v.channel)))

/** The body's `active` flag, or a 400. */
private fun Call.active(): Boolean = body.opt("active") as? Boolean ?: throw Refusal(400, "The request is missing \"active\".", "bad_request")

/**
 * GET /api/videos: one page of a scope, optionally one kind and one category; liking and saving a
 * video, and subscribing to a channel.
 */
fun Routes.watchArea(state: StandInState) {
    fun video(call: Call): Video = state.watch.videos[call.param(1)] ?: throw Refusal(404, "This video isn't available.", "not_found")

    post("/api/videos/([0-9a-f-]{36})/like") { call ->
        val me = call.user()
        val v = video(call)
        if (call.active()) v.likes += me.id else v.likes -= me.id
        Reply.json(JSONObject().put("video", state.videoJson(me, v)))
    }

    post("/api/videos/([0-9a-f-]{36})/save") { call ->
        val me = call.user()
        val v = video(call)
        if (call.active()) v.saves += me.id else v.saves -= me.id
        Reply.json(JSONObject().put("video", state.videoJson(me, v)))
    }

    post("/api/channels/([0-9a-f-]{36})/subscribe") { call ->
        val me = call.user()
        val c = state.watch.channels[call.param(1)] ?: throw Refusal(404, "This channel isn't available.", "not_found")
        val active = call.active()
        if (c.owner == me.id) throw Refusal(409, "You can't subscribe to your own channel.", "own_channel")
        if (active) c.subscribers += me.id else c.subscribers -= me.id
        Reply.json(JSONObject().put("channel", state.channelJson(me, c)))
    }

    get("/api/videos") { call ->
        val me = call.user()
        val scope = call.query["scope"] ?: "home"
        val page = call.query["page"]?.toIntOrNull()?.takeIf { it >= 0 } ?: throw Refusal(400, "Bad page.", "bad_request")
        val kind = call.query["kind"]
        val category = call.query["category"]
        val watch = state.watch
        val chosen = when (scope) {
            "home" -> watch.videos.values.sortedByDescending { it.created }
            "subscriptions" -> watch.videos.values.filter { me.id in watch.channels.getValue(it.channel).subscribers }.sortedByDescending { it.created }
            "saved" -> watch.videos.values.filter { me.id in it.saves }.sortedByDescending { it.created }
            "history" -> watch.history.entries.filter { it.key.first == me.id }.sortedByDescending { it.value }.mapNotNull { watch.videos[it.key.second] }
            "mine" -> watch.videos.values.filter { watch.channels.getValue(it.channel).owner == me.id }.sortedByDescending { it.created }
            else -> throw Refusal(400, "Unknown scope.", "bad_request")
        }.filter { (kind == null || it.kind == kind) && (category == null || it.category == category) }
        val slice = chosen.drop(page * WatchData.PAGE).take(WatchData.PAGE)
        // The rails: All, then each category some video is in.
        val rails = listOf("All") + WatchData.CATEGORIES.filter { c -> watch.videos.values.any { it.category == c } }
        Reply.json(
            JSONObject().put("videos", JSONArray(slice.map { state.videoJson(me, it) }))
                .put("hasMore", chosen.size > (page + 1) * WatchData.PAGE).put("categories", JSONArray(rails)),
        )
    }
}
