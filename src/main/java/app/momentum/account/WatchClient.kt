/*
 * Wraps a CoreClient to call the video service's endpoints: listing pages, single videos, likes,
 * saves, views, channel subscriptions, comments and a chunked upload. Every call first gets the
 * token through session(), which throws CoreError 401 when the token function returns null. JSON
 * replies are turned into WatchVideo and WatchChannel by the companion's video and channel
 * mappers. An upload runs startUpload, then putChunk repeatedly from the offset the server
 * returns, using uploadOffset to resume, and finally complete.
 */
package app.momentum.account

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WatchClient(val api: CoreClient, private val token: () -> String?) {
    companion object {
        /**
         * Matches exactly 36 lowercase hex digits or hyphens; checked rejects any other id with
         * IllegalArgumentException before it is placed in a URL path.
         */
        private val ID = Regex("[a-f0-9-]{36}")
        val CATEGORIES = listOf("Music", "Technology", "Learning", "Travel", "Gaming", "Lifestyle")
        private fun checked(id: String) = id.also { require(ID.matches(it)) { "Unexpected Watch id." } }
        /**
         * Only "id" and the nested "channel" object are required, and getString or getJSONObject
         * throw JSONException if either is missing; the other fields default, with kind "video",
         * duration 0.0, numbers 0 and flags false.
         */
        internal fun video(v: JSONObject) = WatchVideo(v.getString("id"), v.optString("title"), v.optString("description"), v.optString("category"), v.optString("kind", "video"), v.optDouble("duration", 0.0), v.optInt("width"), v.optInt("height"), v.optInt("views"), v.optInt("likes"), v.optBoolean("liked"), v.optBoolean("saved"), v.optLong("created"), channel(v.getJSONObject("channel")))
        /**
         * A missing or blank name becomes "Studio".
         */
        internal fun channel(c: JSONObject) = WatchChannel(c.getString("id"), c.optString("name").ifBlank { "Studio" }, c.optBoolean("owned"), c.optInt("subscribers"), c.optBoolean("subscribed"))
    }
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")
    /**
     * For example, scope "home", kind null, category "Learning" and page 2 give
     * ?scope=home&page=2&category=Learning, while category "All" adds no category parameter. Any
     * scope outside the five listed throws IllegalArgumentException, and kind is appended without
     * URL encoding.
     */
    suspend fun videos(scope: String = "home", kind: String? = null, category: String = "All", page: Int = 0): WatchPage {
        require(scope in setOf("home", "subscriptions", "saved", "history", "mine"))
        val q = "?scope=$scope&page=$page" + (kind?.let { "&kind=$it" } ?: "") + if (category == "All") "" else "&category=" + URLEncoder.encode(category, "UTF-8")
        val value = api.get("/api/videos$q", session())
        val array = value.getJSONArray("videos")
        // Entries whose id is not a well-formed Watch id are dropped.
        val list = (0 until array.length()).map { video(array.getJSONObject(it)) }.filter { ID.matches(it.id) }
        // When the server sends no categories, the rail list is just "All".
        val rails = value.optJSONArray("categories")?.let { (0 until it.length()).map(it::getString) } ?: listOf("All")
        return WatchPage(list, value.optBoolean("hasMore"), rails)
    }
    suspend fun video(id: String) = video(api.get("/api/videos/${checked(id)}", session()).getJSONObject("video"))
    suspend fun like(id: String, on: Boolean) = video(api.post("/api/videos/${checked(id)}/like", JSONObject().put("active", on), session()).getJSONObject("video"))
    suspend fun save(id: String, on: Boolean) = video(api.post("/api/videos/${checked(id)}/save", JSONObject().put("active", on), session()).getJSONObject("video"))
    suspend fun view(id: String) { api.post("/api/videos/${checked(id)}/view", JSONObject(), session()) }
    suspend fun subscribe(channelId: String, on: Boolean) = channel(api.post("/api/channels/${checked(channelId)}/subscribe", JSONObject().put("active", on), session()).getJSONObject("channel"))
    suspend fun comments(id: String) = api.get("/api/videos/${checked(id)}/comments", session()).getJSONArray("comments").let { array -> (0 until array.length()).map { val o = array.getJSONObject(it); WatchComment(o.getString("id"), o.optString("name"), o.optString("body"), o.optLong("created")) } }
    suspend fun comment(id: String, body: String) { api.post("/api/videos/${checked(id)}/comments", JSONObject().put("body", body), session()) }
    /**
     * Returns the upload id together with the chunk size, which defaults to 2 MiB (2,097,152
     * bytes) when the reply has no chunkSize.
     */
    suspend fun startUpload(title: String, description: String, category: String, kind: String, visibility: String, total: Long): Pair<String, Int> {
        val value = api.post("/api/uploads", JSONObject().put("title", title).put("description", description).put("category", category).put("kind", kind).put("visibility", visibility).put("total", total), session())
        return checked(value.getString("id")) to value.optInt("chunkSize", 2 * 1024 * 1024)
    }
    /**
     * Uses a raw connection instead of api so the chunk streams with a fixed length, and returns
     * the offset the server reports.
     */
    suspend fun putChunk(uploadId: String, offset: Long, total: Long, bytes: ByteArray): Long = withContext(Dispatchers.IO) {
        val connection = (URL(api.origin + "/api/uploads/${checked(uploadId)}").openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"; doOutput = true; instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 60_000; setFixedLengthStreamingMode(bytes.size)
            // Combined with the Content-Range header below, a 1,000-byte chunk at offset 2000 of a
            // 5,000-byte file sends "bytes 2000-2999/5000".
            setRequestProperty("Authorization", "Bearer ${session()}"); setRequestProperty("X-Momentum-Interface", "spaces")
            // Inclusive byte range of this chunk within the whole upload.
            setRequestProperty("Content-Type", "application/octet-stream"); setRequestProperty("Content-Range", "bytes $offset-${offset + bytes.size - 1}/$total")
        }
        // An IOException during the write or the read becomes CoreError with status 0, and the
        // connection is disconnected on every path.
        try {
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // A missing stream gives "{}", and unparseable text becomes an empty object, so an
            // error reply without a message falls back to "Upload failed (status)."
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            val value = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status !in 200..299) throw CoreError(status, value.optString("error").ifBlank { "Upload failed ($status)." })
            // The server reports the offset it has received up to.
            value.getLong("offset")
        } catch (e: IOException) { throw CoreError(0, "Can't reach Momentum Watch right now.") } finally { connection.disconnect() }
    }
    /**
     * A missing offset reads as 0, so a resumed upload starts again from the first byte.
     */
    suspend fun uploadOffset(uploadId: String) = api.get("/api/uploads/${checked(uploadId)}", session()).optLong("offset")
    suspend fun complete(uploadId: String) = video(api.post("/api/uploads/${checked(uploadId)}/complete", JSONObject(), session()).getJSONObject("video"))
    /**
     * Also requires a session, so it throws the same 401 CoreError when signed out.
     */
    fun headers(): Map<String, String> = api.mediaHeaders(session())
}
