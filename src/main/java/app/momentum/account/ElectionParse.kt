/*
 * Builds Election and ElectionList values from JSON objects with lenient readers: missing strings
 * become empty, missing ints null, missing booleans false and absent arrays empty. list passes
 * each item through election, which builds the candidates inline.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

object ElectionParse {
    // A literal "null" string counts as empty.
    private fun JSONObject.s(key: String): String = optString(key, "").let { if (it == "null") "" else it }
    /**
     * optInt alone would turn a missing or null key into 0, so the guards keep absence as null; a
     * present non-numeric value still gives 0.
     */
    private fun JSONObject.int(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

    private fun JSONArray?.objects(): List<JSONObject> {
        if (this == null) return emptyList()
        // getJSONObject throws if any element is not an object, so one malformed entry fails the
        // whole parse.
        return (0 until length()).map { getJSONObject(it) }
    }

    /**
     * A blank className or standing becomes null, so callers check for null rather than for empty
     * text.
     */
    fun election(o: JSONObject): Election = Election(
        id = o.s("id"),
        post = o.s("post"),
        description = o.s("description"),
        scope = o.s("scope"),
        className = o.s("className").ifBlank { null },
        stage = o.s("stage"),
        canRun = o.optBoolean("canRun"),
        eligible = o.optBoolean("eligible"),
        voted = o.optBoolean("voted"),
        standing = o.s("standing").ifBlank { null },
        candidates = o.optJSONArray("candidates").objects().map { c ->
            Candidate(
                id = c.s("id"),
                name = c.s("name"),
                statement = c.s("statement"),
                status = c.s("status"),
                mine = c.optBoolean("mine"),
                votes = c.int("votes"),
                won = c.optBoolean("won"),
            )
        },
        votes = o.int("votes"),
        electorate = o.int("electorate"),
        none = o.int("none"),
        total = o.int("total"),
        tie = o.optBoolean("tie"),
        createdBy = o.s("createdBy"),
    )

    fun list(o: JSONObject): ElectionList = ElectionList(
        enabled = o.optBoolean("enabled"),
        canManage = o.optBoolean("canManage"),
        canSwitch = o.optBoolean("canSwitch"),
        items = o.optJSONArray("items").objects().map(::election),
    )
}
