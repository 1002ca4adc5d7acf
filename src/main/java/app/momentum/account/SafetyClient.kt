/*
 * Sends safety-notice and message-report requests through the core client with the current session
 * token. notices fetches a capped, filtered page and an unread count, while read and reportMessage
 * post single actions after checking their ids. Each call gets the token first, so a signed-out
 * user gets a 401 error before anything is sent.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

class SafetyClient(private val core: CoreClient, private val token: () -> String?) {

    suspend fun notices(limit: Int = 30): Pair<List<SafetyNotice>, Int> {
        // Clamps the page size to 1..100, so 0 asks for 1 and 500 asks for 100.
        val cap = limit.coerceIn(1, 100)
        val json = try {
            core.get("/api/v2/safety/notices?limit=$cap", session()) as JSONObject
        } catch (e: CoreError) {
            // A 404 is treated as having no notices rather than as an error.
            if (e.status == 404) return Pair(emptyList(), 0)
            throw e
        }
        val arr = json.optJSONArray("items") ?: JSONArray()
        // Items whose id is not exactly 36 hex digits or hyphens are dropped before mapping, so
        // the getString on id below always finds a value.
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { ID.matches(it.optString("id")) }
            .map {
                SafetyNotice(
                    id = it.getString("id"),
                    type = it.optString("type", "notice"),
                    from = it.optString("from", "Momentum Safety").ifBlank { "Momentum Safety" },
                    title = it.optString("title").take(200),
                    body = it.optString("body").take(4000),
                    at = it.optLong("at"),
                    read = it.optBoolean("read"),
                )
            }
        // Falls back to counting unread items when the server sends no total.
        val unread = json.optInt("unread", items.count { !it.read })
        return Pair(items, unread)
    }

    suspend fun read(id: String) {
        require(ID.matches(id))
        core.post("/api/v2/safety/notices/$id/read", JSONObject(), session())
    }

    suspend fun reportMessage(messageId: String, reason: String) {
        require(ID.matches(messageId) && reason in REPORT_REASONS)
        core.post(
            "/api/v2/messages/report",
            JSONObject().put("messageId", messageId).put("reason", reason),
            session(),
        )
    }

    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    companion object {
        val REPORT_REASONS = listOf("Spam", "Harassment", "Unsafe content", "Other")
        private val ID = Regex("^[0-9a-f-]{36}$")
        // Lets callers check an id against the same pattern reportMessage requires, before
        // offering a report.
        fun reportable(messageId: String) = ID.matches(messageId)
    }
}
