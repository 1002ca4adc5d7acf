/*
 * Wraps CoreClient GET calls to an organization's academic routes and turns each response's
 * "items" array into lessons, presence records, teacher names or notices. Every call builds its
 * route through path, which rejects a malformed organization id, sends the session token and adds
 * a role header limited to four values, so bad input fails before any request. Items lacking
 * required fields are skipped one by one instead of failing the whole list.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

class TodayClient(
    private val core: CoreClient,
    private val token: () -> String?,
) {
    /**
     * A null token throws CoreError 401 before the request is made.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /**
     * A response without an "items" array yields an empty list instead of an error.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList()
        else (0 until array.length()).map { array.getJSONObject(it) }

    /**
     * matches tests the whole string, so only exactly 36 characters drawn from lowercase hex
     * digits and dashes pass.
     */
    private val ID = Regex("[0-9a-f-]{36}")

    private fun path(organizationId: String, route: String): String {
        // require throws IllegalArgumentException here, so nothing is sent for a bad id.
        require(ID.matches(organizationId))
        return "/api/v2/organizations/$organizationId/academic/$route"
    }

    private fun role(academicRole: String): Map<String, String> {
        require(academicRole in setOf("admin", "head", "teacher", "student"))
        return mapOf("X-Academic-Role" to academicRole)
    }

    /**
     * optString gives "" for a missing key and "null" for a JSON null, so both of these, like
     * blank values, become null.
     */
    private fun str(obj: JSONObject, key: String): String? =
        obj.optString(key).takeIf { it.isNotBlank() && it != "null" }

    /** Lessons with a known start, end and owner; the owner is the profile id when [byProfile] is set. */
    suspend fun lessons(
        organizationId: String,
        academicRole: String,
        byProfile: Boolean = false,
    ): List<Today.Lesson> {
        val body = core.get(path(organizationId, "schedules"), session(), role(academicRole))
        return objects(body.optJSONArray("items")).mapNotNull { obj ->
            val start = Timetable.minutes(obj.optString("start_time").take(5))
            val end = Timetable.minutes(obj.optString("end_time").take(5))
            // Missing the chosen owner key drops the lesson.
            val owner = str(obj, if (byProfile) "teacherProfileId" else "teacher_id")
            if (start == null || end == null || owner == null) null else Today.Lesson(
                obj.optString("id"), obj.optInt("day_of_week"), start, end,
                str(obj, "class_id")?.takeIf(ID::matches), obj.optString("subject"),
                obj.optString("room"), owner,
            )
        }
    }

    /** Lessons on weekdays 1..7, paired with a map from lesson id to teacher profile id. */
    suspend fun timetable(
        organizationId: String,
        academicRole: String,
    ): Pair<List<Today.Lesson>, Map<String, String>> {
        // LinkedHashMap keeps entries in lesson order; a repeated lesson id keeps the last
        // profile.
        val profiles = LinkedHashMap<String, String>()
        val body = core.get(path(organizationId, "schedules"), session(), role(academicRole))
        val lessons = objects(body.optJSONArray("items")).mapNotNull { obj ->
            val start = Timetable.minutes(obj.optString("start_time").take(5))
            val end = Timetable.minutes(obj.optString("end_time").take(5))
            val day = obj.optInt("day_of_week")
            // Unlike lessons, a missing day_of_week (optInt gives 0) drops the item, while a
            // missing teacher_id becomes "" instead.
            if (start == null || end == null || day !in 1..7) return@mapNotNull null
            val lesson = Today.Lesson(
                obj.optString("id"), day, start, end,
                str(obj, "class_id")?.takeIf(ID::matches), obj.optString("subject"),
                obj.optString("room"), str(obj, "teacher_id") ?: "",
            )
            // A profile id is recorded only when it has the id shape.
            str(obj, "teacherProfileId")?.takeIf(ID::matches)?.let { profiles[lesson.id] = it }
            lesson
        }
        return lessons to profiles
    }

    suspend fun presence(organizationId: String, academicRole: String): List<Presence> {
        val body = core.get(path(organizationId, "presence"), session(), role(academicRole))
        return objects(body.optJSONArray("items")).mapNotNull { obj ->
            val teacher = str(obj, "teacherProfileId") ?: return@mapNotNull null
            Presence(teacher, obj.optString("date"), obj.optString("status"))
        }
    }

    suspend fun teachers(organizationId: String, academicRole: String): Map<String, String> {
        val body = core.get(path(organizationId, "people"), session(), role(academicRole))
        return objects(body.optJSONArray("items")).mapNotNull { obj ->
            val profile = str(obj, "profileId") ?: return@mapNotNull null
            // A missing displayName falls back to "Teacher"; toMap keeps the last name for a
            // repeated profile id.
            profile to (str(obj, "displayName") ?: "Teacher")
        }.toMap()
    }

    suspend fun notices(organizationId: String, academicRole: String): List<UniNotice> {
        val body = core.get(path(organizationId, "notices"), session(), role(academicRole))
        return objects(body.optJSONArray("items")).map { obj ->
            val raw = obj.optLong("created")
            // Timestamps small enough to be seconds are turned into milliseconds.
            val millis = if (raw in 1..99_999_999_999L) raw * 1000 else raw
            // For example raw 1_700_000_000 becomes 1_700_000_000_000, while a missing created
            // gives 0, which stays 0.
            UniNotice(
                obj.optString("id"), str(obj, "class_id"), obj.optString("category"),
                obj.optString("title"), obj.optString("content"), millis,
            )
        }
    }
}
