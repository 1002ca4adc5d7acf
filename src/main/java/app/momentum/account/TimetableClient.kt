/*
 * Wraps a CoreClient in typed calls to an organization's academic endpoints. Reads turn JSON item
 * lists into organization, class, member, slot, attendance and coursework records, and writes post
 * JSON bodies. Each call gets a token through session() and builds its URL with path(), which
 * rejects a malformed organization id. Most calls also send the role header from role(). Reads are
 * lenient: a missing array becomes an empty list, and most lists drop items whose ids fail the ID
 * pattern, so returned ids can be passed back into later calls.
 */
package app.momentum.account

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Typed Core academic-timetable client. Every academic call is scoped to an
 *  organization and, where required, to the caller's role via the
 *  X-Academic-Role header. */
class TimetableClient(
    private val core: CoreClient,
    private val token: () -> String?,
) {
    /**
     * The token supplier is called on every request, so signing out takes effect at the next call.
     * A null token raises CoreError 401 before any request is sent.
     */
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")
    /**
     * The whole string must be exactly 36 characters, each a lowercase hex digit or a hyphen,
     * which covers a lowercase UUID. Hyphen positions are not checked, and uppercase hex fails.
     */
    private val ID = Regex("[0-9a-f-]{36}")

    /**
     * A null array gives an empty list. Any element that is not an object makes getJSONObject
     * throw JSONException.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    private fun path(org: String, route: String): String {
        // A malformed organization id throws IllegalArgumentException before any request, so it
        // never reaches the URL.
        require(ID.matches(org))
        return "/api/v2/organizations/$org/academic/$route"
    }

    /** Header selecting which academic role the request is made as; only the
     *  known roles are accepted. */
    private fun role(r: String): Map<String, String> {
        // Any other role throws IllegalArgumentException before a request is made.
        require(r in setOf("admin", "head", "teacher", "student"))
        return mapOf("X-Academic-Role" to r)
    }

    /** The user's approved education organizations with a well-formed id. */
    suspend fun universities(): List<UniOrg> {
        // Each item must hold an "entity" object, otherwise getJSONObject throws. Only approved
        // education entities with a valid id are kept.
        val d = core.get("/api/v2/organizations", session())
        return objects(d.optJSONArray("items"))
            .map { it.getJSONObject("entity") }
            .filter { it.optString("kind") == "education" && it.optString("status") == "approved" && ID.matches(it.optString("id")) }
            .map {
                // The name falls back from displayName to display_name, and then to "University"
                // when both are blank or missing.
                UniOrg(
                    id = it.getString("id"),
                    name = it.optString("displayName").ifBlank { it.optString("display_name").ifBlank { "University" } },
                )
            }
    }

    /** The caller's academic roles in the organization, fetched live. */
    suspend fun roles(org: String): List<String> {
        val d = core.get(path(org, "me"), session())
        val a = d.optJSONArray("roles")
        // A missing roles array gives an empty range, so a!! is only reached when the array
        // exists.
        return (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    }

    suspend fun classes(org: String, role: String): List<UniClass> {
        val d = core.get(path(org, "classes"), session(), role(role))
        return objects(d.optJSONArray("items"))
            // Only ids that can flow into later requests are kept.
            .mapNotNull { it.optString("id").takeIf { id -> ID.matches(id) }
                ?.let { id -> UniClass(id, it.optString("name")) } }
    }

    suspend fun members(org: String, role: String, classId: String): List<UniPerson> {
        require(ID.matches(classId))
        val d = core.get(path(org, "classes/$classId/members"), session(), role(role))
        return objects(d.optJSONArray("items")).mapNotNull {
            // The display name falls back to "name". The member's role string is passed through
            // without checking.
            it.optString("userId").takeIf { id -> ID.matches(id) }?.let { id ->
                UniPerson(id, it.optString("displayName").ifBlank { it.optString("name") }, it.optString("role"))
            }
        }
    }

    /** (slots, mayBeTruncated). */
    suspend fun slots(org: String, role: String): Pair<List<UniSlot>, Boolean> {
        val d = core.get(path(org, "schedules"), session(), role(role))
        val items = objects(d.optJSONArray("items"))
        // Slots are not filtered. A malformed class_id becomes a null classId, id and teacher_id
        // pass through unchecked, and a missing day_of_week becomes 0.
        val slots = items.map {
            UniSlot(
                id = it.optString("id"),
                classId = it.optString("class_id").takeIf { c -> ID.matches(c) },
                teacherId = it.optString("teacher_id"),
                day = it.optInt("day_of_week"),
                start = it.optString("start_time"),
                end = it.optString("end_time"),
                subject = it.optString("subject"),
                room = it.optString("room"),
            )
        }
        // A response of 250 or more items may be a capped page, so the list
        // may be incomplete.
        return slots to (items.size >= 250)
    }

    suspend fun attendance(org: String, role: String, classId: String): List<Attendance.Mark> {
        require(ID.matches(classId))
        val d = core.get(path(org, "classes/$classId/attendance"), session(), role(role))
        return objects(d.optJSONArray("items")).map {
            // Missing fields become empty strings, so a mark with no status is dropped by the
            // filter below.
            Attendance.Mark(it.optString("student_id"), it.optString("date"), it.optString("status"))
        // Only known states are kept.
        }.filter { it.status in Attendance.STATES }
    }

    suspend fun mark(org: String, role: String, requestId: String, classId: String, studentId: String, date: String, status: String) {
        // The date check only enforces the digit shape 4-2-2, not a real calendar value. The
        // requestId is not checked.
        require(ID.matches(classId) && ID.matches(studentId) && status in Attendance.STATES && date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        val body = JSONObject().put("requestId", requestId)
            .put("studentId", studentId).put("date", date).put("status", status)
        core.post(path(org, "classes/$classId/attendance"), body, session(), role(role))
    }

    // ---- coursework --------------------------------------

    suspend fun assignments(org: String, role: String, cls: UniClass): List<Coursework.Assignment> {
        // The class id is validated before it reaches the request path.
        val id = cls.id
        require(ID.matches(id))
        val d = core.get(path(org, "classes/$id/assignments"), session(), role(role))
        // The due date is null when due_date is missing or wrongly shaped. A well-shaped but
        // impossible value makes LocalDate.parse throw DateTimeParseException.
        return objects(d.optJSONArray("items"))
            .mapNotNull { it.optString("id").takeIf { i -> ID.matches(i) }?.let { i ->
                Coursework.Assignment(
                    id = i,
                    classId = id,
                    className = cls.name,
                    type = it.optString("type"),
                    title = it.optString("title"),
                    description = it.optString("description"),
                    due = it.optString("due_date").takeIf { d -> d.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
                        ?.let { d -> LocalDate.parse(d) },
                )
            } }
    }

    suspend fun submissions(org: String, role: String, assignmentId: String): List<Coursework.Submission> {
        require(ID.matches(assignmentId))
        val d = core.get(path(org, "assignments/$assignmentId/submissions"), session(), role(role))
        // Values from 1 to 99,999,999,999 count as seconds, so 1,700,000,000 becomes
        // 1,700,000,000,000. Larger values stay as milliseconds, and a missing value stays 0.
        // Grade and feedback become null when blank or when they read "null".
        return objects(d.optJSONArray("items"))
            .mapNotNull { it.optString("id").takeIf { i -> ID.matches(i) }?.let { i ->
                Coursework.Submission(
                    id = i,
                    assignmentId = assignmentId,
                    studentId = it.optString("student_id"),
                    type = it.optString("submission_type"),
                    content = it.optString("content"),
                    // Timestamps in seconds are converted to milliseconds.
                    at = it.optLong("submitted_at").let { t -> if (t in 1..99999999999) t * 1000 else t },
                    state = it.optString("review_state"),
                    grade = it.optString("grade").takeIf { g -> g.isNotBlank() && g != "null" },
                    feedback = it.optString("feedback").takeIf { f -> f.isNotBlank() && f != "null" },
                    revision = it.optInt("revision"),
                )
            } }
    }

    suspend fun submit(org: String, requestId: String, assignmentId: String, type: String, content: String, revision: Int) {
        require(ID.matches(assignmentId) && type in setOf("text", "url"))
        // Content is cut to 4096 characters. Only "text" and "url" types pass the check above.
        val body = JSONObject().put("requestId", requestId)
            .put("submissionType", type).put("content", content.take(4096))
        // The revision is sent only when it is positive; zero or negative omits the field.
        if (revision > 0) body.put("revision", revision)
        // Always sent under the student role, whatever role the caller holds elsewhere.
        core.post(path(org, "assignments/$assignmentId/submissions"), body, session(), role("student"))
    }

    suspend fun review(org: String, role: String, requestId: String, submissionId: String, revision: Int, decision: String, grade: String, feedback: String) {
        // The revision is always sent. The grade is cut to 80 characters and the feedback to 2000.
        require(ID.matches(submissionId) && decision in setOf("accepted", "changes_requested"))
        val body = JSONObject().put("requestId", requestId)
            .put("revision", revision).put("decision", decision)
            .put("grade", grade.take(80)).put("feedback", feedback.take(2000))
        core.post(path(org, "submissions/$submissionId/review"), body, session(), role(role))
    }

    suspend fun postNotice(org: String, role: String, requestId: String, classId: String?, title: String, content: String) {
        // With a null classId the body carries no classId field. A non-null classId must match ID.
        require(classId == null || ID.matches(classId))
        val body = JSONObject().put("requestId", requestId)
            .put("category", "notice").put("title", title.take(200)).put("content", content.take(4096))
        if (classId != null) body.put("classId", classId)
        core.post(path(org, "notices"), body, session(), role(role))
    }

    /**
     * Only the organization id is checked, through path(). The class, teacher, day and times are
     * sent as given, and the subject and room are cut to 160 and 80 characters.
     */
    suspend fun addSlot(org: String, role: String, requestId: String, classId: String, teacherId: String, day: Int, start: String, end: String, subject: String, room: String) {
        val body = JSONObject().put("requestId", requestId).put("classId", classId)
            .put("teacherId", teacherId).put("dayOfWeek", day).put("startTime", start)
            .put("endTime", end).put("subject", subject.take(160)).put("room", room.take(80))
        core.post(path(org, "schedules"), body, session(), role(role))
    }

}
