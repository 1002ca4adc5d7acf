package app.momentum.account

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends feedback reports to the core-api and reads them back.
 */
class FeedbackClient(
    private val core: CoreClient,
    private val token: () -> String?,
) {
    /**
     * A null token throws CoreError 401 before any request is sent.
     */
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")

    /** Posts one item and returns it as stored by the core-api. */
    suspend fun send(
        clientId: String,
        category: String,
        message: String,
        screenshot: Pair<ByteArray, String>?,
        device: Map<String, String>?,
    ): FeedbackItem {
        val body = JSONObject().put("clientId", clientId).put("category", category).put("message", message)
        // The screenshot goes as single-line Base64 alongside its MIME type.
        screenshot?.let { (bytes, mime) ->
            body.put("screenshot", JSONObject().put("mime", mime).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        }
        // Keys outside the allowlist are dropped; an empty or fully filtered map still sends an
        // empty device object.
        device?.let {
            val d = JSONObject()
            // Allowlisted fields only, each value capped at 80 characters.
            for ((k, v) in it) if (k in setOf("appVersion", "android", "model", "mode", "screen")) {
                d.put(k, v.take(80))
            }
            body.put("device", d)
        }
        val res = core.post("/api/v2/feedback", body, session())
        return FeedbackItem.from(res.getJSONObject("feedback"))
    }

    /** Your reports and the core-api's reply to each. */
    suspend fun mine(): List<FeedbackItem> {
        val res = core.get("/api/v2/feedback", session())
        // A missing items array yields an empty list.
        val items = res.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).map { FeedbackItem.from(items.getJSONObject(it)) }
    }

    /** Clear this item's unread-reply flag. */
    suspend fun seen(id: String) {
        // The id is placed in the path, so it must be exactly 36 lowercase hex or hyphen
        // characters, else IllegalArgumentException.
        require(id.matches(Regex("[0-9a-f-]{36}")))
        core.post("/api/v2/feedback/$id/seen", JSONObject(), session())
    }
}
