// Test stand-in for the Core backend (not the real service): the Watch API's video lists, served by the same process.
package app.momentum.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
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
    val comments = mutableListOf<Comment>()
    /** The uploaded file of a published upload; seeded videos have none. */
    var media: ByteArray? = null
}

class Comment(val id: String, val author: String, val body: String, val created: Long)

/** A resumable upload: its form, and the bytes received so far. */
class Upload(
    val id: String, val owner: String, val title: String, val description: String, val category: String,
    val kind: String, val visibility: String, val total: Long,
) {
    val bytes = ByteArrayOutputStream()
    var video: String? = null
}

class WatchData {
    val channels = LinkedHashMap<String, Channel>()
    val videos = LinkedHashMap<String, Video>()
    /** (userId, videoId) → last watched; filled as videos are viewed. */
    val history = LinkedHashMap<Pair<String, String>, Long>()
    val uploads = LinkedHashMap<String, Upload>()

    /**
     * Seed `watch`: `channels: [{id, owner, name, subscribers[]}]`,
     * `videos: [{id, channel, title, description, category, kind, duration, width, height, views, daysAgo}]`.
     */
    fun load(seed: JSONObject, state: StandInState) {
        channels.clear()
        videos.clear()
        history.clear()
        uploads.clear()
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
        const val CHUNK = 64 * 1024
        const val COMMENT_MAX = 1000

        /** A small JPEG of one colour, drawn from the video's id, as its thumbnail. */
        fun thumbnail(v: Video): ByteArray {
            val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = java.awt.Color(v.id.hashCode() or 0x404040)
            g.fillRect(0, 0, 160, 90)
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }

        /** A seeded video's media: the MP4 file-type box alone (ExoPlayer doesn't decode here). */
        val MP4 = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()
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
 * GET /api/videos: one page of a scope, optionally one kind and one category; one video, its views
 * (kept as history) and comments; liking and saving a video, and subscribing to a channel; the
 * resumable upload (start, chunks, offset, complete); thumbnails and media.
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

    get("/api/videos/([0-9a-f-]{36})") { call ->
        val me = call.user()
        Reply.json(JSONObject().put("video", state.videoJson(me, video(call))))
    }

    // A view counts once per request and moves the video to the top of the viewer's history.
    post("/api/videos/([0-9a-f-]{36})/view") { call ->
        val me = call.user()
        val v = video(call)
        v.views++
        state.watch.history.remove(me.id to v.id)
        state.watch.history[me.id to v.id] = state.now()
        Reply.json()
    }

    get("/api/videos/([0-9a-f-]{36})/comments") { call ->
        call.user()
        val comments = video(call).comments.sortedByDescending { it.created }.map { c ->
            JSONObject().put("id", c.id).put("name", state.users[c.author]?.name ?: "").put("body", c.body).put("created", c.created)
        }
        Reply.json(JSONObject().put("comments", JSONArray(comments)))
    }

    post("/api/videos/([0-9a-f-]{36})/comments") { call ->
        val me = call.user()
        val v = video(call)
        val body = call.text("body").trim()
        if (body.length > WatchData.COMMENT_MAX) throw Refusal(400, "Comments can be up to ${WatchData.COMMENT_MAX} characters.", "too_long")
        val comment = Comment(StandInState.newId(), me.id, body, state.now())
        v.comments += comment
        Reply.json(JSONObject().put("comment", JSONObject().put("id", comment.id).put("body", comment.body).put("created", comment.created)))
    }

    post("/api/uploads") { call ->
        val me = call.user()
        val title = call.text("title").trim()
        val category = call.text("category")
        val kind = call.text("kind")
        val visibility = call.text("visibility")
        val total = (call.body.opt("total") as? Number)?.toLong() ?: throw Refusal(400, "The request is missing \"total\".", "bad_request")
        if (category !in WatchData.CATEGORIES || kind !in setOf("video", "short") || visibility !in setOf("public", "unlisted", "private") || total <= 0)
            throw Refusal(400, "That upload isn't valid.", "bad_request")
        val upload = Upload(StandInState.newId(), me.id, title, call.body.optString("description"), category, kind, visibility, total)
        state.watch.uploads[upload.id] = upload
        Reply.json(JSONObject().put("id", upload.id).put("chunkSize", WatchData.CHUNK))
    }

    fun upload(call: Call): Upload {
        val me = call.user()
        return state.watch.uploads[call.param(1)]?.takeIf { it.owner == me.id } ?: throw Refusal(404, "This upload isn't available.", "not_found")
    }

    // A chunk must start where the received bytes end; its Content-Range says where it lies.
    put("/api/uploads/([0-9a-f-]{36})") { call ->
        val up = upload(call)
        val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(call.header("Content-Range") ?: "")
            ?: throw Refusal(400, "The chunk needs a Content-Range.", "bad_request")
        val (start, end, total) = range.destructured
        if (total.toLong() != up.total || end.toLong() - start.toLong() + 1 != call.raw.size.toLong() || end.toLong() >= up.total)
            throw Refusal(400, "The chunk doesn't match its Content-Range.", "bad_range")
        if (start.toLong() != up.bytes.size().toLong()) throw Refusal(409, "The upload is at byte ${up.bytes.size()}.", "offset_mismatch")
        up.bytes.write(call.raw)
        Reply.json(JSONObject().put("offset", up.bytes.size().toLong()))
    }

    get("/api/uploads/([0-9a-f-]{36})") { call ->
        Reply.json(JSONObject().put("offset", upload(call).bytes.size().toLong()))
    }

    // Completing publishes the video on the uploader's channel (made on the first upload).
    post("/api/uploads/([0-9a-f-]{36})/complete") { call ->
        val me = call.user()
        val up = upload(call)
        if (up.bytes.size().toLong() != up.total) throw Refusal(409, "The upload isn't finished.", "incomplete")
        val watch = state.watch
        val video = up.video?.let { watch.videos[it] } ?: run {
            val channel = watch.channels.values.firstOrNull { it.owner == me.id }
                ?: Channel(StandInState.newId(), me.name, me.id, LinkedHashSet()).also { watch.channels[it.id] = it }
            Video(StandInState.newId(), channel.id, up.title, up.description, up.category, up.kind, 0.0, 0, 0, state.now(), 0)
                .also { it.media = up.bytes.toByteArray(); watch.videos[it.id] = it; up.video = it.id }
        }
        Reply.json(JSONObject().put("video", state.videoJson(me, video)))
    }

    get("/media/([0-9a-f-]{36})\\.jpg") { call ->
        call.user()
        Reply.bytes(WatchData.thumbnail(video(call)), "image/jpeg")
    }

    // The media with Range requests answered, as ExoPlayer asks.
    get("/media/([0-9a-f-]{36})\\.mp4") { call ->
        call.user()
        val bytes = video(call).media ?: WatchData.MP4
        val from = Regex("bytes=(\\d+)-(\\d*)").matchEntire(call.header("Range") ?: "")
        if (from == null) Reply.bytes(bytes, "video/mp4", headers = mapOf("Accept-Ranges" to "bytes"))
        else {
            val start = from.groupValues[1].toLong().toInt()
            val end = from.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
            if (start >= bytes.size) throw Refusal(416, "That range isn't in the file.", "bad_range")
            Reply.bytes(bytes.copyOfRange(start, end + 1), "video/mp4", 206, mapOf("Content-Range" to "bytes $start-$end/${bytes.size}", "Accept-Ranges" to "bytes"))
        }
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
