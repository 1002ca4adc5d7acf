/*
 * Builds request paths for eight Spaces modes, calls CoreClient with the caller's session token,
 * and turns the JSON replies into ModeHome, ModeDetail and ModeRecord values. Every public call
 * checks its mode through base and reads the token through session, so a bad mode, a bad id or a
 * missing token fails before any request is sent. A record returned by home or detail can be
 * passed back to act, which sends its id and revision with a requestId that newRequestId makes
 * from a random UUID. The companion's record and action parsers are shared by all replies.
 */
package app.momentum.account

import android.util.Base64
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Typed client for the Spaces mode endpoints. */
class SpaceModesClient(private val core: CoreClient, private val token: () -> String?) {
    /**
     * The token lambda is read on each call, and a null result raises CoreError 401 instead of
     * sending an unauthenticated request.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    private fun base(mode: String): String {
        // Only names in MODES pass, so a caller cannot put an arbitrary path segment after modes/.
        require(mode in MODES) { "Unknown mode." }
        return "/api/v2/spaces/modes/$mode"
    }

    suspend fun home(mode: String, tab: String = "all", query: String = ""): ModeHome {
        // The query is trimmed and cut to 100 characters; for example, "  a b " becomes "a b",
        // which is sent as &q=a+b.
        val cleanQuery = query.trim().take(100)
        val url = "${base(mode)}?tab=${URLEncoder.encode(tab, "UTF-8")}" +
            if (cleanQuery.isEmpty()) "" else "&q=${URLEncoder.encode(cleanQuery, "UTF-8")}"
        val json = core.get(url, session())
        return ModeHome(json.optString("mode", mode), json.optString("title"), json.optString("notice"),
            json.optJSONArray("tabs").objects().map { it.getString("id") to it.optString("label") },
            json.optJSONArray("items").objects().map(::record), json.optBoolean("hasMore"),
            json.optJSONArray("actions").objects().map(::action))
    }
    suspend fun detail(mode: String, id: String): ModeDetail {
        // Ids must be 1 to 64 letters, digits or hyphens, which keeps slashes and query characters
        // out of the path.
        require(ID.matches(id))
        val json = core.get("${base(mode)}/records/$id", session())
        return ModeDetail(record(json.getJSONObject("record")), json.optJSONArray("actions").objects().map(::action),
            json.optJSONArray("children").objects().map(::record))
    }
    suspend fun act(mode: String, action: String, requestId: String, values: Map<String, Any?>, record: ModeRecord? = null): JSONObject {
        require(action.matches(Regex("[a-z-]{1,40}")))
        val body = JSONObject().put("requestId", requestId)
        // With no record, recordId and revision are left out of the body.
        record?.let { body.put("recordId", it.id).put("revision", it.revision) }
        values.forEach { (key, value) ->
            when (value) {
                // Null values are skipped, so they never reach the body as JSON null.
                null -> Unit
                is ModeUpload -> body.put("name", value.name).put("mime", value.mime)
                    .put("data", Base64.encodeToString(value.bytes, Base64.NO_WRAP))
                else -> body.put(key, value)
            }
        }
        return core.post("${base(mode)}/actions/$action", body, session())
    }
    suspend fun file(mode: String, fileId: String): Pair<String, ByteArray> {
        require(ID.matches(fileId))
        val json = core.get("${base(mode)}/files/$fileId", session())
        return json.optString("mime") to Base64.decode(json.getString("data"), Base64.DEFAULT)
    }

    companion object {
        val MODES = setOf("workspace", "ship", "marketplace", "inside-internet", "connect",
            "founders", "students-community-connectors", "media")
        private val ID = Regex("[A-Za-z0-9-]{1,64}")
        fun newRequestId(): String = UUID.randomUUID().toString()

        fun record(j: JSONObject): ModeRecord {
            val raw = j.optJSONObject("metadata")?.let { m ->
                m.keys().asSequence().associateWith { key ->
                    val v = m.opt(key)
                    // Array values are joined into one string, so ["x","y"] becomes "x, y".
                    if (v is JSONArray) (0 until v.length()).joinToString(", ") { v.optString(it) } else v?.toString().orEmpty()
                }
            }.orEmpty().filterValues { it.isNotBlank() && it != "null" }
            return ModeRecord(j.getString("id"), j.optString("kind"), j.optString("title"), j.optString("body"),
                j.optString("status"), j.optLong("revision"), j.optLong("created"), j.optLong("updated"),
                j.optBoolean("owner"), raw,
                j.optJSONArray("files").objects().map { ModeFile(it.getString("id"), it.optString("name"), it.optString("mime"), it.optLong("size")) },
                j.optString("sender").ifBlank { null },
                j.optJSONArray("recipients").objects().map { it.optString("identifier") to it.optLong("readAt").takeIf { at -> at > 0 } },
                j.optString("organizationId").takeIf { it.isNotBlank() && it != "null" })
        }
        internal fun action(j: JSONObject) = ModeAction(j.getString("id"), j.optString("label"),
            j.optJSONArray("fields").objects().map { field -> ModeField(field.getString("key"), field.optString("label"), field.optString("type", "text"),
                field.optBoolean("required", true), field.optJSONArray("options").objects().map { it.optString("value") to it.optString("label") }) },
            j.optJSONObject("defaults")?.let { defaults -> defaults.keys().asSequence().associateWith { defaults.opt(it) } }.orEmpty())
        /**
         * A missing array gives an empty list, but an element that is not an object makes
         * getJSONObject throw.
         */
        private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
    }
}
