package app.momentum.account

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Wraps the books endpoints of the shared CoreClient: JSON calls go through api.get and api.post,
 * while file and cover transfers open their own HttpURLConnection against the same origin, with
 * the bearer token and the X-Momentum-Interface header.
 */
class BooksClient(
    private val api: CoreClient,
    private val token: () -> String?,
) {
    /**
     * Parsing the origin with URI makes a malformed origin fail when the client is built, not on
     * the first transfer. The string itself is kept unchanged.
     */
    private val origin = api.origin.also {
        URI(it)
    }

    /**
     * The token provider is asked again for every request. If it returns null, the call fails with
     * a 401 CoreError before any connection is made.
     */
    private fun session(): String =
        token() ?: throw CoreError(401, "You're signed out.")

    private fun id(value: String): String {
        // Only 36 characters of lowercase hex digits and hyphens pass, such as a lowercase UUID.
        // An uppercase id, or a value with slashes, dots or query characters, throws
        // IllegalArgumentException, so it never reaches a URL path.
        require(value.matches(Regex("[0-9a-f-]{36}"))) { "Unexpected id." }
        return value
    }

    /**
     * After validation the id holds only hex digits and hyphens, so encoding leaves it unchanged.
     */
    private fun q(value: String): String = URLEncoder.encode(id(value), "UTF-8")

    suspend fun universities(): List<University> =
        BookParse.universities(api.get("/api/demo/books/universities", session()) as JSONObject)

    suspend fun list(org: String): BookList =
        BookParse.list(
            api.get(
                "/api/demo/books?org=${q(org)}",
                session(),
            ) as JSONObject,
        )

    /**
     * The detail response nests the book under "book", which is what BookParse.detail receives.
     */
    suspend fun detail(book: String): BookDetail =
        BookParse.detail(
            (api.get("/api/demo/books/${id(book)}", session()) as JSONObject)
                .getJSONObject("book"),
        )

    suspend fun create(
        organisation: String,
        title: String,
        author: String,
        subject: String,
        description: String,
        rights: String,
        pages: Int,
        sha256: String? = null,
        category: String? = null,
    ): String {
        // Hyphens and hex digits need no encoding, so the organisation id appears in the query
        // string exactly as validated.
        val path = "/api/demo/books?org=${q(organisation)}"
        val body = JSONObject()
            .put("title", title)
            .put("author", author)
            .put("subject", subject)
            .put("description", description)
            .put("rights", rights)
            .put("permissionConfirmed", true)
            .put("pages", pages)
        // The hash is sent only when given. A blank category such as "  " is left out just like
        // null.
        if (sha256 != null) body.put("sha256", sha256)
        if (!category.isNullOrBlank()) body.put("category", category)
        val response = api.post(
            path,
            body,
            session(),
        ) as JSONObject
        // Returns the new book's id. If the response has no "id" string, getString throws.
        return response.getString("id")
    }

    /**
     * Shared POST for every book action. Each action answers with the updated book, parsed like
     * detail. Deletes and withdraw send an empty JSON object.
     */
    private suspend fun change(book: String, path: String, body: JSONObject = JSONObject()): BookDetail =
        BookParse.detail(
            (api.post("/api/demo/books/${id(book)}/$path", body, session()) as JSONObject)
                .getJSONObject("book"),
        )

    suspend fun like(book: String, liked: Boolean): BookDetail =
        change(book, "like", JSONObject().put("liked", liked))

    suspend fun ask(book: String, text: String): BookDetail =
        change(book, "questions", JSONObject().put("text", text))

    /**
     * Question and answer ids pass the same id check as the book id before they are put into the
     * path.
     */
    suspend fun answer(book: String, question: String, text: String): BookDetail =
        change(book, "questions/${id(question)}/answers", JSONObject().put("text", text))

    suspend fun deleteQuestion(book: String, question: String): BookDetail =
        change(book, "questions/${id(question)}/delete")

    suspend fun deleteAnswer(book: String, question: String, answer: String): BookDetail =
        change(book, "questions/${id(question)}/answers/${id(answer)}/delete")

    suspend fun withdraw(book: String): BookDetail = change(book, "withdraw")

    /**
     * Each call to the opener returns a fresh stream from the file. The declared length comes from
     * file.length().
     */
    suspend fun put(
        book: String,
        part: String,
        file: File,
        type: String,
        progress: (Long) -> Unit = {},
    ): Unit = put(book, part, file.length(), type, { file.inputStream() }, progress)

    /**
     * Streams the body with a fixed length on the IO dispatcher. If the opener yields a different
     * number of bytes than length, HttpURLConnection raises an IOException, which surfaces as the
     * "Can't reach" CoreError.
     */
    suspend fun put(
        book: String,
        part: String,
        length: Long,
        type: String,
        open: () -> InputStream,
        progress: (Long) -> Unit = {},
    ): Unit = withContext(Dispatchers.IO) {
        // Any part other than "file" or "cover" throws IllegalArgumentException before a
        // connection is opened.
        require(part == "file" || part == "cover")
        val url = URL("$origin/api/demo/books/${id(book)}/$part")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 120_000
            // With redirects off, a 3xx status falls outside 200..299 and is reported as a failed
            // upload.
            instanceFollowRedirects = false
            setFixedLengthStreamingMode(length)
            setRequestProperty("Content-Type", type)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${session()}")
            setRequestProperty("X-Momentum-Interface", api.appInterface)
        }
        try {
            var sent = 0L
            connection.outputStream.use { stream ->
                open().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        stream.write(buffer, 0, read)
                        sent += read
                        // Progress is cumulative. A 150 KB file reports 65536, 131072, then
                        // 153600.
                        progress(sent)
                    }
                }
            }
            val status = connection.responseCode
            // errorStream can be null, and then the text falls back to "{}".
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            // A body that is not JSON becomes an empty object, so the error message falls back to
            // the default.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                // For example, a 413 with no "error" field gives "Upload failed (413).".
                throw CoreError(
                    status,
                    json.optString("error").ifBlank { "Upload failed ($status)." },
                )
            }
        } catch (e: IOException) {
            // Network failures lose their detail and are reported with status 0.
            throw CoreError(0, "Can't reach the books service right now.")
        } finally {
            connection.disconnect()
        }
    }

    suspend fun download(
        book: String,
        part: String,
        into: File,
        max: Long,
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): Unit = withContext(Dispatchers.IO) {
        require(part == "file" || part == "cover")
        val url = URL("$origin/api/demo/books/${id(book)}/$part")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer ${session()}")
            setRequestProperty("X-Momentum-Interface", api.appInterface)
        }
        // Bytes go to a ".part" sibling first, so the target file only appears once the download
        // is complete.
        val partial = File(into.parentFile, "${into.name}.part")
        try {
            val status = connection.responseCode
            // Only 200 counts as success. Other 2xx statuses are treated as errors.
            if (status != HttpURLConnection.HTTP_OK) {
                // If errorStream is null or the body is not JSON, runCatching yields null and the
                // generic message is used.
                val message = runCatching {
                    JSONObject(connection.errorStream.bufferedReader().readText())
                        .optString("error")
                }.getOrNull()
                throw CoreError(status, message?.ifBlank { null } ?: "This book is unavailable.")
            }
            // contentLengthLong is -1 when the size is unknown. The early check then passes, and
            // progress receives -1 as the total.
            val total = connection.contentLengthLong
            if (total > max) throw CoreError(413, "This file is too large.")
            into.parentFile?.mkdirs()
            var done = 0L
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        done += read
                        // The limit is checked before writing, so the chunk that crosses max is
                        // never written. This catches servers that send more than they declared,
                        // or that declared nothing.
                        if (done > max) throw CoreError(413, "This file is too large.")
                        output.write(buffer, 0, read)
                        progress(done, total)
                    }
                }
            }
            // renameTo returns false instead of throwing, so the failure is turned into a
            // CoreError here.
            if (!partial.renameTo(into)) throw CoreError(0, "Couldn't save the book on this phone.")
        } catch (e: IOException) {
            throw CoreError(0, "Can't reach the books service right now.")
        } finally {
            // After a successful rename the ".part" file no longer exists, so this delete only
            // clears leftovers from failed or aborted downloads.
            partial.delete()
            connection.disconnect()
        }
    }
}
