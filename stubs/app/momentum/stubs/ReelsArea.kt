// Test stand-in for the Core backend (not the real service): the reels studio config, chunked reel uploads, reel media and the audio library.
package app.momentum.stubs

import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

/** An upload session opened by `POST /api/v2/reels/uploads`; its chunks by index. */
class ReelUpload(val id: String, val owner: String, val bytes: Long, val mime: String, val role: String) {
    val chunks = TreeMap<Int, ByteArray>()
}

/** A completed upload: the video (or audio stem) a reel post names in its media, or a photo sent to /social/media. */
class ReelMedia(val id: String, val owner: String, val mime: String, val role: String, val data: ByteArray)

/** A library track, or (kind "original") the sound of a reel someone posted. */
class AudioTrackRow(
    val id: String,
    val kind: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val moods: List<String>,
    /** For an original sound: the reel it comes from and the one who posted it. */
    val sourcePostId: String? = null,
    val owner: String? = null,
    var reusable: Boolean = true,
) {
    var uses = 0
}

class ReelsData {
    val uploads = LinkedHashMap<String, ReelUpload>()
    val media = LinkedHashMap<String, ReelMedia>()
    val tracks = LinkedHashMap<String, AudioTrackRow>()
    /** postId → the media ids it was published with, and its `reel` descriptor (edit, audio mix). */
    val postMedia = HashMap<String, List<String>>()
    val reels = HashMap<String, JSONObject>()
    /** postId → times its sound was played. */
    val plays = HashMap<String, Int>()

    /** Seed `audioTracks: [{id, title, artist, durationMs, moods[]}]` (library tracks). */
    fun load(seed: JSONObject, state: StandInState) {
        listOf(uploads, media, tracks, postMedia, reels, plays).forEach { it.clear() }
        val list = seed.optJSONArray("audioTracks") ?: JSONArray()
        for (i in 0 until list.length()) {
            val t = list.getJSONObject(i)
            val row = AudioTrackRow(
                StandInState.uuid(t.getString("id")), "track", t.getString("title"), t.getString("artist"),
                t.getLong("durationMs"), StandInState.strings(t.optJSONArray("moods")),
            )
            tracks[row.id] = row
        }
    }

    /** The media a new post names: each must be a finished upload of [me]'s, else the post is refused. */
    fun claim(me: User, ids: JSONArray?): List<String> {
        val list = StandInState.strings(ids)
        for (id in list) {
            val m = media[id]
            if (m == null || m.owner != me.id || m.role == "stem") throw Refusal(400, "That photo or video wasn't uploaded.", "media_unknown")
        }
        return list
    }

    /** Keeps a new reel's media and descriptor; its original sound becomes a track others may reuse. */
    fun attach(post: SocialPost, ids: List<String>, reel: JSONObject?, state: StandInState) {
        if (ids.isEmpty()) return
        postMedia[post.id] = ids
        // Only a reel (a Flow) has a sound others may reuse.
        if (post.kind != "flow") return
        if (reel != null) reels[post.id] = reel
        val trackId = namedTrack(reel)
        if (trackId != null) tracks[trackId]?.let { it.uses++ } else {
            val name = state.users.getValue(post.author).name
            val length = reel?.optJSONObject("edit")?.optJSONArray("clips")?.let { clips ->
                (0 until clips.length()).sumOf { clips.getJSONObject(it).let { c -> c.getLong("outMs") - c.getLong("inMs") } }
            } ?: 0L
            val row = AudioTrackRow(StandInState.newId(), "original", "Original audio", name, length, emptyList(), post.id, post.author)
            tracks[row.id] = row
        }
    }

    /** The library track a reel's `audio` names; its trackId is JSON null when it has none. */
    private fun namedTrack(reel: JSONObject?): String? =
        reel?.optJSONObject("audio")?.takeUnless { it.isNull("trackId") }?.optString("trackId")?.ifEmpty { null }

    fun mediaJson(postId: String): JSONArray =
        JSONArray(postMedia[postId].orEmpty().map { JSONObject().put("id", it).put("mime", media.getValue(it).mime) })

    /** The sound a reel uses: the library track it names, else its own original sound. */
    fun trackOf(postId: String): AudioTrackRow? {
        val named = namedTrack(reels[postId])
        return named?.let { tracks[it] } ?: tracks.values.firstOrNull { it.sourcePostId == postId }
    }

    fun trackJson(t: AudioTrackRow, state: StandInState): JSONObject {
        val json = JSONObject().put("id", t.id).put("kind", t.kind).put("title", t.title).put("artist", t.artist)
            .put("durationMs", t.durationMs).put("moods", JSONArray(t.moods)).put("uses", t.uses).put("reusable", t.reusable)
            .put("licenceType", if (t.kind == "track") "library" else "original")
            .put("licence", if (t.kind == "track") "Momentum audio library" else "Shared by its author")
            .put("previewStartMs", 0).put("label", if (t.kind == "track") "♪ ${t.title}" else "Original audio · ${t.artist}")
        if (t.sourcePostId != null) {
            json.put("sourcePostId", t.sourcePostId)
            postMedia[t.sourcePostId]?.firstOrNull()?.let { json.put("sourceMediaUrl", "/api/v2/media/$it") }
        }
        t.owner?.let { state.users[it] }?.let { json.put("authorName", it.name).put("username", it.username) }
        return json
    }

    /** The `audio` field of a flow post (ReelAudio), or null when nothing about its sound is known. */
    fun audioJson(post: SocialPost, state: StandInState): JSONObject? {
        val t = trackOf(post.id) ?: return null
        return JSONObject().put("kind", t.kind).put("trackId", t.id).put("label", trackJson(t, state).getString("label"))
            .put("state", "ok").put("reusable", t.reusable).put("title", t.title).put("artist", t.artist).put("uses", t.uses)
            .apply { t.owner?.let { put("authorProfileId", it) } }
    }

    companion object {
        const val MAX_SECONDS = 90
        const val MAX_BYTES = 160L shl 20
        const val CHUNK_BYTES = 256 shl 10
    }
}

/** Reels studio config, chunked uploads, reel media and the audio library. */
fun Routes.reelsArea(state: StandInState) {
    val reels = state.reels

    fun track(id: String): AudioTrackRow =
        reels.tracks[id]?.takeIf { it.kind == "track" || it.reusable || it.owner == null }
            ?: throw Refusal(404, "This sound isn't available.", "not_found")

    get("/api/v2/reels/config") { call ->
        val me = call.user()
        val used = reels.media.values.filter { it.owner == me.id }.sumOf { it.data.size.toLong() }
        Reply.json(
            JSONObject().put("maxSeconds", ReelsData.MAX_SECONDS).put("maxBytes", ReelsData.MAX_BYTES)
                .put("chunkBytes", ReelsData.CHUNK_BYTES).put("maxLongSide", 1920)
                .put("quotaBytes", 2L shl 30).put("usedBytes", used),
        )
    }

    post("/api/v2/reels/uploads") { call ->
        val me = call.user()
        val bytes = call.body.optLong("bytes")
        val role = call.text("role")
        val mime = call.text("mime")
        if (role !in setOf("video", "stem") || mime != (if (role == "video") "video/mp4" else "audio/mp4")) {
            throw Refusal(400, "Unknown upload.", "bad_request")
        }
        if (bytes <= 0 || bytes > ReelsData.MAX_BYTES) throw Refusal(413, "This reel is too large to send.", "too_large")
        val upload = ReelUpload(StandInState.newId(), me.id, bytes, mime, role)
        reels.uploads[upload.id] = upload
        Reply.json(JSONObject().put("uploadId", upload.id).put("chunkBytes", ReelsData.CHUNK_BYTES))
    }

    fun upload(call: Call): ReelUpload {
        val me = call.user()
        return reels.uploads[call.param(1)]?.takeIf { it.owner == me.id }
            ?: throw Refusal(404, "This upload isn't open.", "not_found")
    }

    put("/api/v2/reels/uploads/([0-9a-f-]{36})/chunks/([0-9]{1,5})") { call ->
        val upload = upload(call)
        val index = call.param(2).toInt()
        if (call.raw.size > ReelsData.CHUNK_BYTES) throw Refusal(413, "Chunks can be up to ${ReelsData.CHUNK_BYTES} bytes.", "too_large")
        upload.chunks[index] = call.raw
        Reply.json(JSONObject().put("index", index).put("received", upload.chunks.values.sumOf { it.size.toLong() }))
    }

    post("/api/v2/reels/uploads/([0-9a-f-]{36})/complete") { call ->
        val upload = upload(call)
        val data = upload.chunks.values.fold(ByteArray(0)) { all, chunk -> all + chunk }
        if (upload.chunks.keys.toList() != (0 until upload.chunks.size).toList() || data.size.toLong() != upload.bytes) {
            throw Refusal(400, "Some of the reel didn't arrive. Try again.", "upload_incomplete")
        }
        reels.uploads.remove(upload.id)
        val media = ReelMedia(StandInState.newId(), upload.owner, upload.mime, upload.role, data)
        reels.media[media.id] = media
        Reply.json(
            JSONObject().put("media", JSONObject().put("id", media.id).put("mime", media.mime)
                .put("durationMs", 0).put("width", 0).put("height", 0).put("hdr", false)),
        )
    }

    // Reel media, or a complete chat file for someone in a chat it was sent to.
    get("/api/v2/media/([A-Za-z0-9-]{1,64})") { call ->
        val me = call.user()
        state.inbox.files[call.param(1)]?.takeIf { f ->
            f.complete && state.inbox.messages.any { m ->
                m.type == "file" && m.content == f.id && (me.number == m.from || me.number == m.to || me.number in state.inbox.groups[m.to]?.members.orEmpty())
            }
        }?.let { f -> return@get Reply.bytes(f.chunks.values.reduce { a, b -> a + b }, f.mime) }
        val media = reels.media[call.param(1)] ?: throw Refusal(404, "This file isn't available.", "not_found")
        Reply.bytes(media.data, media.mime)
    }

    get("/api/v2/audio/moods") { call ->
        call.user()
        Reply.json(JSONObject().put("moods", JSONArray(reels.tracks.values.flatMap { it.moods }.distinct())))
    }

    // Library tracks matching q (title or artist) and mood, 20 a page; the cursor is the offset.
    get("/api/v2/audio/tracks") { call ->
        call.user()
        val q = (call.query["q"] ?: "").trim().lowercase()
        val mood = call.query["mood"]
        val from = call.query["cursor"]?.toIntOrNull() ?: 0
        val all = reels.tracks.values.filter { t ->
            t.kind == "track" && (mood == null || mood in t.moods) &&
                (q.isEmpty() || q in t.title.lowercase() || q in t.artist.lowercase())
        }
        val page = all.drop(from).take(call.limit(20))
        val next = if (from + page.size < all.size) (from + page.size).toString() else null
        Reply.json(JSONObject().put("items", JSONArray(page.map { reels.trackJson(it, state) })).put("nextCursor", next ?: JSONObject.NULL))
    }

    get("/api/v2/audio/tracks/([0-9a-f-]{36})") { call ->
        call.user()
        Reply.json(JSONObject().put("track", reels.trackJson(track(call.param(1)), state)))
    }

    // A library track's audio: bytes made from the track, as long as it is (a tenth of a byte a millisecond).
    get("/api/v2/audio/tracks/([0-9a-f-]{36})/stream") { call ->
        call.user()
        val t = track(call.param(1))
        if (t.kind != "track") throw Refusal(404, "This track isn't available.", "not_found")
        val seed = t.id.hashCode()
        Reply.bytes(ByteArray((t.durationMs / 10).toInt().coerceAtLeast(1)) { (seed + it).toByte() }, "audio/mp4")
    }

    // Only whoever posted an original sound may let others reuse it.
    post("/api/v2/audio/tracks/([0-9a-f-]{36})/reuse") { call ->
        val me = call.user()
        val t = reels.tracks[call.param(1)] ?: throw Refusal(404, "This sound isn't available.", "not_found")
        if (t.owner != me.id) throw Refusal(403, "Only the person who posted this sound can change that.", "forbidden")
        t.reusable = call.body.opt("enabled") as? Boolean ?: throw Refusal(400, "The request is missing \"enabled\".", "bad_request")
        Reply.json(JSONObject().put("track", reels.trackJson(t, state)))
    }

    get("/api/v2/audio/reels/([A-Za-z0-9-]{6,64})") { call ->
        val me = call.user()
        val post = state.social.posts[call.param(1)]?.takeIf { it.kind == "flow" && state.canSee(me, it) }
            ?: throw Refusal(404, "This reel isn't available.", "not_found")
        val json = JSONObject()
        reels.audioJson(post, state)?.let { json.put("audio", it) }
        reels.trackOf(post.id)?.takeIf { it.kind == "track" || it.reusable || it.owner == me.id }
            ?.let { json.put("track", reels.trackJson(it, state)) }
        Reply.json(json)
    }

    // A play counts once the reel is one the listener may see.
    post("/api/v2/audio/plays") { call ->
        val me = call.user()
        val id = call.body.optString("postId").ifEmpty { null }
        val post = id?.let { state.social.posts[it] }?.takeIf { it.kind == "flow" && state.canSee(me, it) }
        if (post != null) reels.plays[post.id] = (reels.plays[post.id] ?: 0) + 1
        Reply.json(JSONObject().put("counted", post != null))
    }
}
