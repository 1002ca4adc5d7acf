/*
 * Turns a JSON organisation payload into an OrgPage. OrgRef.from parses the identity fields first,
 * and a null from it rejects the whole page. The remaining fields are read with opt accessors, so
 * missing keys become empty strings, 0 or false.
 */
package app.momentum.account

import org.json.JSONObject

/**
 * The organisation profile. Website/cover are https/API-URL guarded; counts come from
 * the `counts` object and default to 0 when absent.
 */
data class OrgPage(
    val ref: OrgRef,
    val bio: String,
    val website: String?,
    val location: String,
    val cover: String?,
    val followers: Int,
    val feedCount: Int,
    val flowCount: Int,
    val pulseCount: Int,
    val blocked: Boolean,
    val canPost: Boolean,
    val canEdit: Boolean,
    val revision: Int,
) {
    companion object {
        fun from(j: JSONObject): OrgPage? {
            // A failed id check in OrgRef.from ends parsing here, so no OrgPage carries an id that
            // failed that check.
            val ref = OrgRef.from(j) ?: return null
            // Using an empty object when counts is absent lets the feed, flow and pulse counts
            // read as 0 without null checks.
            val c = j.optJSONObject("counts") ?: JSONObject()
            return OrgPage(
                ref = ref,
                bio = j.optString("bio"),
                website = if (j.isNull("website")) null else j.optString("website").takeIf { it.startsWith("https://") },
                location = j.optString("location"),
                cover = if (j.isNull("cover")) null else j.optString("cover").takeIf { it.startsWith("/api/v2/media/") },
                followers = j.optInt("followers"),
                feedCount = c.optInt("feed"),
                flowCount = c.optInt("flow"),
                pulseCount = c.optInt("pulse"),
                blocked = j.optBoolean("blocked"),
                canPost = j.optBoolean("canPost"),
                canEdit = j.optBoolean("canManage"),
                revision = j.optInt("revision"),
            )
        }
    }
}
