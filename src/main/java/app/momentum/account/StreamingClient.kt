/*
 * Wraps the Streaming endpoints under one base path: JSON calls go through the shared CoreClient,
 * while poster download and ticket upload open their own HttpURLConnection with the same bearer
 * and interface headers. Each request reads the token afresh through session(), so signing out
 * takes effect on the next call. Responses are handed to StreamParse to build domain objects.
 * Failures surface as CoreError, with status 0 for network errors.
 */
package app.momentum.account

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Streaming endpoints of the account Core, authenticated
 * with the bearer session and tagged with the Space interface header.
 */
class StreamingClient(private val api: CoreClient, private val token: () -> String?) {

    /**
     * Runs before each request is sent, so a null token raises 401 without any network traffic.
     */
    private fun session(): String =
        token() ?: throw CoreError(401, "You're signed out.")

    /**
     * Ends with a slash so endpoint names append directly, e.g. "home" gives
     * /api/demo/streaming/home.
     */
    private val base = "/api/demo/streaming/"

    /** Absolute URL of a media item; the id must be a short lowercase slug. */
    fun mediaUrl(id: String): String {
        // Throws IllegalArgumentException otherwise: "ep-12" passes, while "Ep 12" or a
        // 41-character id fails.
        require(id.matches(Regex("[a-z0-9-]{1,40}")))
        return "${api.origin}${base}media/$id"
    }

    fun headers(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${session()}",
        "X-Momentum-Interface" to "spaces",
    )

    suspend fun home(): StreamHome = StreamParse.home(api.get(base + "home", session()))

    /**
     * A true "none" flag short-circuits to null before any sponsor parsing.
     */
    suspend fun ad(): Sponsor? {
        val r = api.get(base + "ad", session())
        return if (r.optBoolean("none")) null else StreamParse.sponsor(r.optJSONObject("sponsor"))
    }

    /** Reports the playback position and duration, in whole seconds. */
    suspend fun progress(id: String, positionMs: Long, durationMs: Long) {
        // Integer division truncates, so 90_999 ms is sent as 90.
        api.post(base + "progress", JSONObject()
            .put("id", id)
            .put("position", positionMs / 1000)
            .put("duration", durationMs / 1000), session())
    }

    suspend fun premium(on: Boolean): StreamPlan =
        StreamParse.plan(api.post(base + "premium",
            JSONObject().put("on", on), session()).getJSONObject("plan"))

    suspend fun cinemas(): Cinemas = StreamParse.cinemas(api.get(base + "cinemas", session()))

    suspend fun bookings(): List<Booking> {
        val items = api.get(base + "bookings", session()).optJSONArray("items")
        // A missing "items" array gives the range 0 until 0, so the map body and its !! never run
        // and the result is an empty list.
        return (0 until (items?.length() ?: 0)).map { StreamParse.booking(items!!.getJSONObject(it)) }
    }

    suspend fun book(showId: String, seats: List<String>, treat: Boolean):
        Triple<Booking, StreamPlan, String?> {
        val r = api.post(base + "book", JSONObject()
            .put("showId", showId).put("seats", JSONArray(seats))
            .put("treat", treat), session())
        // optString yields "" for a missing key, which becomes null. The takeIf below also turns a
        // literal "null" string into null.
        val week = r.optString("week").ifBlank { null }
        return Triple(StreamParse.booking(r.getJSONObject("booking")),
            StreamParse.plan(r.getJSONObject("plan")), week.takeIf { it != "null" })
    }

    /** Download one poster through the gateway into [into], writing to a
     *  ".part" file first and renaming it when complete. */
    suspend fun poster(id: String, into: File): Boolean = withContext(Dispatchers.IO) {
        val c = (URL("${api.origin}${base}poster/$id").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 30_000
            for ((k, v) in headers()) setRequestProperty(k, v)
        }
        try {
            // Any status other than 200, including other 2xx codes, is reported with that status.
            if (c.responseCode != 200) throw CoreError(c.responseCode, "No poster.")
            val tmp = File(into.path + ".part")
            c.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            // The Boolean from renameTo is the function's result, so false means the download
            // finished but the rename did not.
            tmp.renameTo(into)
        } catch (e: java.io.IOException) {
            throw CoreError(0, "Can't reach Streaming right now.")
        } finally { c.disconnect() }
    }

    /** Uploads a JPEG or PNG ticket image; returns the updated plan and
     *  the server's message. */
    suspend fun ticket(bytes: ByteArray, type: String): Pair<StreamPlan, String> =
        withContext(Dispatchers.IO) {
        // Checked before the connection is opened, so a bad type sends nothing.
        require(type == "image/jpeg" || type == "image/png")
        val c = (URL("${api.origin}${base}ticket").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 10_000; readTimeout = 60_000
            // Declares the exact body length up front, so the bytes stream out without being
            // buffered.
            setFixedLengthStreamingMode(bytes.size)
            setRequestProperty("Content-Type", type)
            for ((k, v) in headers()) setRequestProperty(k, v)
        }
        try {
            c.outputStream.use { it.write(bytes) }
            val code = c.responseCode
            val ok = code in 200..299
            // An unreadable or non-JSON body becomes an empty object, so a failure still reaches
            // the fallback message below.
            val r = runCatching { JSONObject((if (ok) c.inputStream else c.errorStream)
                .bufferedReader().readText()) }.getOrElse { JSONObject() }
            if (!ok) throw CoreError(code, r.optString("error").ifBlank { "That didn't work." })
            Pair(StreamParse.plan(r.getJSONObject("plan")), r.optString("message"))
        } catch (e: java.io.IOException) {
            throw CoreError(0, "Can't reach Streaming right now.")
        } finally { c.disconnect() }
    }

    /**
     * Exposes the CoreClient origin, the same prefix that mediaUrl and the direct connections use.
     */
    val origin get() = api.origin
}
