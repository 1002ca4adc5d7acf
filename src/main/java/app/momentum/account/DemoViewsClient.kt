/*
 * Fetches and reports story view counts and lists a story's viewers through CoreClient. Both
 * public count calls keep only ids matching Views.ID, drop duplicates and cap the batch at 100 for
 * lookups or 40 for reports. Both return an empty map without a request when nothing remains, and
 * parse the reply with the private counts(JSONObject). Every request takes the token from
 * session().
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/**
 * Story views — `/api/demo/views`.
 */
class DemoViewsClient(
    private val pay: CoreClient,
    private val token: () -> String?,
) {
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")

    private fun counts(o: org.json.JSONObject): Map<String, Int> {
        // Response keys that fail Views.ID are dropped, and non-numeric counts read as 0.
        val obj = o.optJSONObject("counts") ?: return emptyMap()
        return obj.keys().asSequence().filter { it.matches(Views.ID) }
            .associateWith { obj.optInt(it) }
    }

    /** How many viewers each of `ids` has. */
    suspend fun counts(ids: Collection<String>): Map<String, Int> {
        val a = ids.filter { it.matches(Views.ID) }.distinct().take(100)
        if (a.isEmpty()) return emptyMap()
        return counts(pay.get("/api/demo/views?ids=${a.joinToString(",")}", session()))
    }

    /** Report we saw `ids` — returns the counts. */
    suspend fun seen(ids: Collection<String>): Map<String, Int> {
        val a = ids.filter { it.matches(Views.ID) }.distinct().take(40)
        if (a.isEmpty()) return emptyMap()
        return counts(pay.post("/api/demo/views/seen", JSONObject().put("ids", JSONArray(a)), session()))
    }

    /** The viewers of a story. */
    suspend fun viewers(id: String): List<StoryViewer> {
        require(id.matches(Views.ID))
        return pay.get("/api/demo/views/$id/viewers", session())
            .optJSONArray("viewers")?.let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                    // A blank name falls back to a generic label, and a missing at becomes 0.
                    StoryViewer(
                        profileId = it.optString("profileId"),
                        name = it.optString("name").ifBlank { "Momentum member" },
                        at = it.optLong("at"),
                    )
                }
            } ?: emptyList()
    }
}
