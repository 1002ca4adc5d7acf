package app.momentum.account

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for Core's reels and audio endpoints: the studio config, the audio track service,
 * media downloads and **chunked reel upload**.
 */
class ReelsClient(private val core: CoreClient, private val token: () -> String?) {
    /**
     * Every session-gated call fails with 401 before any request when there is no token.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /** Whether Core reports the `reelsStudio` capability in its health check; false on any failure. */
    suspend fun available(): Boolean =
        runCatching {
            core.get("/api/health").optJSONObject("capabilities")?.optBoolean("reelsStudio") == true
        }.getOrDefault(false)

    /** The reels studio config. */
    suspend fun config(): ReelConfig = ReelConfig.from(core.get("/api/v2/reels/config", session()))

    /** Searches audio tracks, 20 per page; returns the parsed items and the next cursor, if any. */
    suspend fun tracks(
        q: String = "",
        mood: String? = null,
        cursor: String? = null,
    ): Pair<List<AudioTrack>, String?> {
        val query = buildList {
            // The query is trimmed and cut to 60 characters before encoding.
            if (q.isNotBlank()) add("q=" + URLEncoder.encode(q.trim().take(60), "UTF-8"))
            if (mood != null) add("mood=" + URLEncoder.encode(mood, "UTF-8"))
            if (cursor != null) add("cursor=" + URLEncoder.encode(cursor, "UTF-8"))
            add("limit=20")
        }.joinToString("&")
        val json = core.get("/api/v2/audio/tracks?$query", session())
        val items = json.optJSONArray("items") ?: JSONArray()
        // Items that fail to parse are dropped rather than failing the page.
        val parsed = (0 until items.length()).mapNotNull {
            runCatching { AudioTrack.from(items.getJSONObject(it)) }.getOrNull()
        }
        // A null or blank cursor means there are no more pages.
        val next = if (json.isNull("nextCursor")) null else json.optString("nextCursor").takeIf { it.isNotBlank() }
        return parsed to next
    }

    suspend fun moods(): List<String> {
        val array = core.get("/api/v2/audio/moods", session()).optJSONArray("moods") ?: return emptyList()
        // This throws if any entry is not a string.
        return (0 until array.length()).map { array.getString(it) }
    }

    /** One track by id. */
    suspend fun track(id: String): AudioTrack {
        require(id.matches(uuidPattern))
        val json = core.get("/api/v2/audio/tracks/$id", session()).getJSONObject("track")
        return AudioTrack.from(json)
    }

    /**
     * A reel's audio plus the track it points at, if any.
     * `GET /api/v2/audio/reels/{postId}`.
     */
    suspend fun reelAudio(postId: String): Pair<ReelAudio?, AudioTrack?> {
        require(postId.matches(Regex("[A-Za-z0-9-]{6,64}")))
        val json = core.get("/api/v2/audio/reels/$postId", session())
        val audio = ReelAudio.from(json.optJSONObject("audio"))
        // An unparsable track yields null instead of failing the whole call.
        val track = json.optJSONObject("track")?.let { runCatching { AudioTrack.from(it) }.getOrNull() }
        return audio to track
    }

    /** Sets a track's reuse flag and returns the updated track. */
    suspend fun setReuse(trackId: String, enabled: Boolean): AudioTrack {
        require(trackId.matches(uuidPattern))
        val json = core.post(
            "/api/v2/audio/tracks/$trackId/reuse",
            JSONObject().put("enabled", enabled),
            session(),
        )
        return AudioTrack.from(json.getJSONObject("track"))
    }

    /** Records an audio play; returns whether Core counted it, false on any failure. */
    suspend fun played(postId: String?): Boolean =
        runCatching {
            // With org.json, putting a null postId leaves the key out of the body.
            core.post("/api/v2/audio/plays", JSONObject().put("postId", postId), session())
                .optBoolean("counted")
        }.getOrDefault(false)

    /**
     * Fetches a track's audio to [dest]. [maxBytes] bounds the download. The bytes are
     * written to a `*.part` file that is renamed into place only once complete, and removed
     * on failure, so a failed download never leaves a half file at [dest].
     */
    suspend fun fetchTrack(track: AudioTrack, dest: File, maxBytes: Long = 40L * 1024 * 1024) {
        val path = track.streamUrl ?: throw CoreError(404, "This track can't be fetched.")
        require(path.matches(Regex("/api/v2/audio/tracks/[0-9a-f-]{36}/stream")))
        fetch(path, dest, maxBytes)
    }

    /**
     * Fetches a session-gated media file to [dest]. Only `/api/v2/media/{id}` paths are
     * accepted.
     */
    suspend fun fetchMedia(path: String, dest: File, maxBytes: Long = 200L * 1024 * 1024) {
        require(path.matches(Regex("/api/v2/media/[A-Za-z0-9-]{1,64}")))
        fetch(path, dest, maxBytes)
    }

    private suspend fun fetch(path: String, dest: File, maxBytes: Long) {
        return withContext(Dispatchers.IO) {
            // The part file sits beside dest, so the final rename stays in the same directory.
            val part = File(dest.parentFile, dest.name + ".part")
            val conn = (URL(core.origin + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 60_000
                // A redirect is not followed. Its 3xx status is not 200 and surfaces as a
                // CoreError.
                instanceFollowRedirects = false
                for ((k, v) in core.mediaHeaders(session())) setRequestProperty(k, v)
            }
            try {
                val status = conn.responseCode
                // Any non-200 status fails the fetch and nothing is written. Unlisted codes keep
                // the status in the message.
                if (status != 200) {
                    val message = when (status) {
                        401 -> "You're signed out."
                        404 -> "This track isn't available."
                        429 -> "Too many tracks fetched. Try again later."
                        else -> "Couldn't get the audio ($status)."
                    }
                    throw CoreError(status, message)
                }
                conn.inputStream.use { input ->
                    FileOutputStream(part).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buf)
                            if (read < 0) break
                            total += read
                            // The size is checked before writing, so the part file never holds
                            // more than maxBytes.
                            if (total > maxBytes) {
                                throw CoreError(413, "The audio is too large.")
                            }
                            out.write(buf, 0, read)
                        }
                    }
                }
                // A failed rename is raised as an IOException, so it takes the same cleanup path
                // as a network failure.
                if (!part.renameTo(dest)) throw IOException("rename")
            } catch (e: IOException) {
                part.delete()
                throw CoreError(0, "Can't reach Momentum right now. Check your connection and try again.")
            } catch (e: CoreError) {
                part.delete()
                throw e
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Uploads [file] as a chunked reel role (`video` or `stem`) and returns the uploaded media.
     * Each chunk retries once on a network error.
     */
    suspend fun upload(file: File, role: String, progress: (Float) -> Unit = {}): ReelUploaded {
        require(role == "video" || role == "stem")
        val size = file.length()
        // An empty file is rejected before an upload session is opened on Core.
        require(size > 0) { "The reel is empty." }
        val init = JSONObject()
            .put("bytes", size)
            .put("mime", if (role == "video") "video/mp4" else "audio/mp4")
            .put("role", role)
        val start = core.post("/api/v2/reels/uploads", init, session())
        val uploadId = start.getString("uploadId")
        require(uploadId.matches(uuidPattern))
        // Core's chunk size is clamped to 256 KiB..8 MiB, with 4 MiB when absent. For example, a
        // reported 16 MiB becomes 8 MiB.
        val chunkBytes = start.optInt("chunkBytes", 4 * 1024 * 1024).coerceIn(256 * 1024, 8 * 1024 * 1024)
        val buffer = ByteArray(chunkBytes)
        var sent = 0L
        var index = 0
        file.inputStream().use { input ->
            while (sent < size) {
                var filled = 0
                while (filled < chunkBytes) {
                    val read = input.read(buffer, filled, chunkBytes - filled)
                    if (read < 0) break
                    filled += read
                }
                if (filled == 0) break
                val path = "/api/v2/reels/uploads/$uploadId/chunks/$index"
                try {
                    core.putChunk(path, buffer, filled, session())
                } catch (e: CoreError) {
                    // Only status 0 is retried, and only once; any other status, or a second
                    // failure, propagates and abandons the upload.
                    if (e.status != 0) throw e
                    core.putChunk(path, buffer, filled, session()) // one transparent retry
                }
                sent += filled
                index += 1
                // A 10 MiB file sent in 4 MiB chunks reports 0.4, 0.8 and then 1.0.
                progress((sent.toFloat() / size.toFloat()).coerceIn(0f, 1f))
            }
        }
        // If the file shrank, the loop stops early with sent below size. If it grew, the last full
        // chunk pushes sent past size. Either way the upload is never completed.
        if (sent != size) {
            throw CoreError(400, "The reel changed while it was being sent. Try again.")
        }
        val done = core.post("/api/v2/reels/uploads/$uploadId/complete", JSONObject(), session())
        val media = done.getJSONObject("media")
        return ReelUploaded(
            id = media.getString("id"),
            mime = media.optString("mime"),
            durationMs = media.optLong("durationMs"),
            width = media.optInt("width"),
            height = media.optInt("height"),
            hdr = media.optBoolean("hdr"),
        )
    }

    /**
     * Publishes the reel as a kind "flow" post carrying the edit descriptor and the
     * audio-mix descriptor, plus the stem media id when there is one.
     */
    suspend fun publish(
        clientId: String,
        caption: String,
        visibility: String,
        videoId: String,
        edit: ReelEdit,
        stemId: String?,
    ): Post {
        val reel = JSONObject()
            .put("audio", ReelMix.toCore(edit.audio))
            .put("edit", edit.toJson())
        if (stemId != null) reel.put("stemMediaId", stemId)
        val body = JSONObject()
            .put("clientId", clientId)
            .put("kind", "flow")
            .put("caption", caption)
            .put("visibility", visibility)
            .put("media", JSONArray(listOf(videoId)))
            .put("reel", reel)
        val json = core.post("/api/v2/social/posts", body, session())
        return Post.from(json.getJSONObject("post"))
    }

    /**
     * This matches any 36 characters of lowercase hex and dashes. It does not check dash
     * positions.
     */
    private val uuidPattern = Regex("[0-9a-f-]{36}")
}
