/*
 * Wraps HTTP calls to one fixed origin. Each call runs on the IO dispatcher with its own
 * HttpURLConnection, which never follows redirects and is disconnected in finally. JSON calls all
 * go through the private request. The raw transfers in bytes, download, putChunk and saveTo first
 * check the path against a fixed pattern. Transport IOExceptions become CoreError with status 0,
 * and other failed replies become CoreError with the HTTP status.
 */
package app.momentum.account

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Relative API paths for profile photos and onboarding downloads.
internal val PROFILE_PHOTO = Regex("/api/v2/profiles/[0-9a-f-]{36}/photo\\?v=[A-Za-z0-9._-]{1,80}")

/**
 * Whole-path match used by bytes: either the fixed template CSV or one organization's kit, whose
 * id is exactly 36 hex digits or hyphens, so any added query string fails the match.
 */
internal val ONBOARDING_FILE = Regex("/api/v2/onboarding/people-template\\.csv|/api/v2/organizations/[0-9a-f-]{36}/onboarding-kit")

/**
 * Paths matching this get a 90-second read timeout in request instead of 15 seconds; only the
 * import and codes endpoints qualify.
 */
internal val ONBOARDING_LONG = Regex("/api/v2/organizations/[0-9a-f-]{36}/academic/people/(import|codes)")

class CoreClient(val origin: String, val appInterface: String = "spaces") {
    init {
        val url = URI(origin)
        require(url.scheme == "https" || (url.scheme == "http" && url.host in setOf("10.0.2.2", "127.0.0.1", "localhost"))) {
            "Core must use HTTPS (plain HTTP is only for the local development server)."
        }
        require(url.path.isNullOrEmpty() && url.query == null && url.userInfo == null) {
            "Core origin must be scheme://host[:port] only."
        }
    }
    // Headers here and in post are extra X- headers checked in request; delete, patch and put
    // cannot pass any.
    suspend fun get(path: String, token: String? = null, headers: Map<String, String> = emptyMap()) = request("GET", path, null, token, headers)

    suspend fun post(path: String, body: JSONObject, token: String? = null, headers: Map<String, String> = emptyMap()) =
        request("POST", path, body, token, headers)

    suspend fun delete(path: String, body: JSONObject, token: String? = null) =
        request("DELETE", path, body, token)

    suspend fun patch(path: String, body: JSONObject, token: String? = null) =
        request("PATCH", path, body, token)

    suspend fun put(path: String, body: JSONObject, token: String? = null) =
        request("PUT", path, body, token)

    // Returns the body with its Content-Type, or an empty string when the server gives none.
    suspend fun bytes(path: String, token: String?, maxBytes: Int): Pair<ByteArray, String> = withContext(Dispatchers.IO) {
        // Allowed: anything under /api/v2/media/, a versioned profile photo, an onboarding file,
        // or a bare /media/<36-char id>.jpg; anything else throws IllegalArgumentException before
        // connecting.
        require(path.startsWith("/api/v2/media/") || PROFILE_PHOTO.matches(path)
            || ONBOARDING_FILE.matches(path) || path.matches(Regex("""/media/[a-f0-9-]{36}\.jpg"""))) {
            "Unexpected media path."
        }
        val connection = (URL(origin + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 30_000; instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Momentum-Interface", appInterface)
        }
        try {
            val status = connection.responseCode
            // Any status but 200, including other 2xx codes, is refused; 401 gets the signed-out
            // message, which CoreError.unauthorized also flags.
            if (status != 200) throw CoreError(
                status, if (status == 401) "You're signed out." else "Media unavailable."
            )
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // Checked after each write, so the buffer can briefly exceed maxBytes by under
                    // one 16,384-byte chunk; with maxBytes 100,000 a 100,000-byte body passes and
                    // a 100,001-byte body fails.
                    if (output.size() > maxBytes) throw CoreError(413, "Media is too large to show.")
                }
            }
            output.toByteArray() to (connection.contentType ?: "")
        } catch (e: IOException) {
            throw CoreError(0, "Can't reach Momentum right now.")
        } finally { connection.disconnect() }
    }

    /**
     * Streams a release APK to [dest], hashing as it writes. The transfer stops with an
     * error as soon as it exceeds [expectedBytes]. Deletes the partial file when the
     * transfer fails or is refused. Returns the lowercase hex SHA-256 and the byte count.
     */
    suspend fun download(
        path: String,
        token: String?,
        dest: File,
        expectedBytes: Long,
        progress: (Long) -> Unit = {},
    ): Pair<String, Long> = withContext(Dispatchers.IO) {
        // Path must name a 36-character release id and a device id shaped DEV-XXXX-XXXX in
        // upper-case letters or digits.
        require(path.matches(Regex("""/api/v2/app/releases/[a-f0-9-]{36}/apk\?deviceId=DEV-[A-Z0-9]{4}-[A-Z0-9]{4}"""))) {
            "Unexpected update path."
        }
        val connection = (URL(origin + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 60_000; instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Momentum-Interface", appInterface)
        }
        try {
            val status = connection.responseCode
            if (status != 200) {
                // The error body is optional: a missing or unreadable stream falls back to "{}",
                // and a blank or unparsable error field falls back to a message with the status.
                val raw = runCatching {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }
                }.getOrNull() ?: "{}"
                val message = runCatching { JSONObject(raw).optString("error") }.getOrNull()
                    ?.ifBlank { null } ?: "Update unavailable ($status)."
                throw CoreError(status, message)
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Stop as soon as the transfer is larger than expected.
                        if (total > expectedBytes) {
                            throw CoreError(413, "The download is bigger than the update. Nothing was installed.")
                        }
                        // Hashing and writing come after the size check, so the file and digest
                        // never include the chunk that crossed expectedBytes.
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // progress gets the running byte total after each chunk, on the IO
                        // dispatcher.
                        progress(total)
                    }
                }
            }
            // Each signed byte becomes two lower-case hex digits, e.g. -1 gives "ff", so the
            // 32-byte digest yields 64 characters; a transfer shorter than expectedBytes is not an
            // error here.
            digest.digest().joinToString("") { "%02x".format(it) } to total
        } catch (e: IOException) {
            // Both failure branches remove the partial file before rethrowing, so a refused or
            // interrupted transfer leaves nothing at dest.
            dest.delete()
            throw CoreError(0, "Can't reach Momentum right now. Check your connection and try again.")
        } catch (failure: CoreError) {
            dest.delete()
            throw failure
        } finally { connection.disconnect() }
    }

    /**
     * PUTs one raw chunk of a resumable upload (files or reels) from the caller's buffer,
     * with a fixed-length streaming body.
     */
    suspend fun putChunk(path: String, bytes: ByteArray, length: Int, token: String?): JSONObject =
        withContext(Dispatchers.IO) {
            // The chunk index is one to five digits and the upload id 36 characters, under either
            // files or reels.
            require(path.matches(Regex("""/api/v2/(files|reels)/uploads/[0-9a-f-]{36}/chunks/\d{1,5}"""))) { "Unexpected upload path." }
            val connection = (URL(origin + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                connectTimeout = 10_000
                readTimeout = 60_000
                instanceFollowRedirects = false
                doOutput = true
                // Fixed-length mode streams the body without buffering it, and exactly length
                // bytes must then be written.
                setFixedLengthStreamingMode(length)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("X-Momentum-Interface", appInterface)
                setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                // Only the first length bytes of the buffer are sent, so a larger buffer may carry
                // a shorter final chunk.
                connection.outputStream.use { stream -> stream.write(bytes, 0, length) }
                val status = connection.responseCode
                // Success reads the input stream and failure the error stream; a null stream is
                // treated as an empty object.
                val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: "{}"
                // An unparsable body is an error even on a 2xx status, and keeps that status.
                val json = runCatching { JSONObject(raw) }.getOrElse {
                    throw CoreError(status, "The server sent an unexpected response.")
                }
                if (status !in 200..299) {
                    throw AccountSignals.refusal(
                        status, json.optString("error").ifBlank { "Upload failed ($status)." }, json.optString("code"),
                    )
                }
                json
            } catch (e: IOException) {
                throw CoreError(0, "Can't reach Momentum right now. Check your connection and try again.")
            } finally { connection.disconnect() }
        }

    /**
     * Streams one file of the user's export ([EXPORT_DOWNLOAD]) to [out] and returns the
     * number of bytes written. [out] is flushed but not closed. On a refusal the error body
     * is read so the structured refusal signals surface.
     */
    suspend fun saveTo(path: String, token: String?, out: OutputStream, progress: (Long) -> Unit = {}): Long = withContext(Dispatchers.IO) {
        // The path is checked against EXPORT_DOWNLOAD before any connection is made.
        require(path.matches(EXPORT_DOWNLOAD)) { "Unexpected download path." }
        val connection = (URL(origin + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 60_000; instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Momentum-Interface", appInterface)
        }
        try {
            val status = connection.responseCode
            if (status != 200) {
                val raw = runCatching { connection.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull() ?: "{}"
                // A non-JSON error body is treated as empty, so the refusal still carries the
                // status-based fallback message.
                val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                throw AccountSignals.refusal(status, json.optString("error").ifBlank { "Download unavailable ($status)." }, json.optString("code"))
            }
            var total = 0L
            connection.inputStream.use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    total += read
                    progress(total)
                }
            }
            out.flush()
            total
        } catch (e: IOException) {
            throw CoreError(0, "Can't reach Momentum right now. Check your connection and try again.")
        } finally {
            connection.disconnect()
        }
    }

    // The same Authorization and interface header pair that the raw transfer methods set; unlike
    // request, it always includes Authorization.
    fun mediaHeaders(token: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $token",
        "X-Momentum-Interface" to appInterface,
    )

    private suspend fun request(method: String, path: String, body: JSONObject?, token: String?, headers: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        // Only /api/ paths are accepted here; the bare /media/ paths are handled by bytes.
        require(path.startsWith("/api/")) { "Unexpected Core path." }
        val connection = (URL(origin + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            // Social media uploads and long onboarding calls get a longer read timeout.
            readTimeout = if (path == "/api/v2/social/media" || ONBOARDING_LONG.matches(path)) 90_000 else 15_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Momentum-Interface", appInterface)
            // Authorization is left off when token is null or empty.
            if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
            headers.forEach { (name, value) ->
                require(name.matches(Regex("X-[A-Za-z-]{1,40}")) && value.matches(Regex("[A-Za-z0-9_.-]{0,80}")))
                setRequestProperty(name, value)
            }
            // Content-Type and output are enabled only when there is a body; GET sends none.
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json") }
        }
        try {
            // The body is written as UTF-8 before responseCode is read, which sends the request
            // and waits for the reply.
            body?.let { connection.outputStream.use { stream -> stream.write(it.toString().toByteArray()) } }
            val status = connection.responseCode
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = runCatching { JSONObject(raw) }.getOrElse { throw CoreError(status, "The server sent an unexpected response.") }
            if (status !in 200..299) throw AccountSignals.refusal(status, json.optString("error").ifBlank { "Request failed ($status)." }, json.optString("code"))
            json
        } catch (e: IOException) {
            throw CoreError(0, "Can't reach Momentum right now. Check your connection and try again.")
        } finally { connection.disconnect() }
    }
}
