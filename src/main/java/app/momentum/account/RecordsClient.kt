/*
 * Wraps the academic-records endpoints of one organization: each method builds a route under
 * /api/v2/organizations/{orgId}/academic, sends it through CoreClient with the current session
 * token and an X-Academic-Role header, and maps the JSONObject reply into value types such as
 * StudentRecord, GradingRules, MyResults, CourseMeta and ClassMarks. The token and role header are
 * worked out as call arguments, so a signed-out user or a bad role or id fails before any request
 * is sent. Every write carries a caller-supplied requestId. Course, grading-rule and mark saves
 * also send a revision that the caller got from an earlier read, and each returns the revision the
 * server replies with.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/**
 * Roster, linking, codes, grading rules, course settings, marks, publishing and a student's own results.
 */
class RecordsClient(private val core: CoreClient, private val token: () -> String?) {
    /**
     * Matches only whole 36-character strings of lowercase hex digits and hyphens, so uppercase
     * ids or ids in braces fail the require checks below.
     */
    private val ID = Regex("[0-9a-f-]{36}")
    /**
     * Throws CoreError(401) when the token lambda yields null. Callers evaluate this while
     * building arguments, so no request goes out while signed out.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /**
     * Adapts a JSONArray to a list through an index iterator. A null array gives an empty list,
     * and an element that is not an object makes getJSONObject throw.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        array?.let { a -> Sequence { object : Iterator<JSONObject> {
            var i = 0; override fun hasNext() = i < a.length(); override fun next() = a.getJSONObject(i++) } }.toList() } ?: emptyList()

    /**
     * Rejects a malformed orgId with IllegalArgumentException before it can be placed in the URL.
     */
    private fun path(orgId: String, route: String): String {
        require(ID.matches(orgId)); return "/api/v2/organizations/$orgId/academic/$route"
    }

    /**
     * Only these four role names pass. Any other string throws rather than being sent as a header.
     */
    private fun role(academicRole: String): Map<String, String> {
        require(academicRole in setOf("admin", "head", "teacher", "student"))
        return mapOf("X-Academic-Role" to academicRole)
    }

    /**
     * Validates a class id and returns it unchanged, so it can be used inline inside route
     * strings.
     */
    private fun cls(id: String): String { require(ID.matches(id)); return id }

    /** Absent or null fields read as null. */
    private fun num(json: JSONObject, key: String): Double? =
        if (!json.isNull(key) && json.has(key)) json.optDouble(key) else null

    /**
     * The join route takes no orgId or role header. The code is cut to 40 characters, and a
     * missing institutionName reads as "University".
     */
    suspend fun join(requestId: String, code: String): Joined {
        val j = core.post("/api/v2/organizations/join/academic", JSONObject()
            .put("requestId", requestId).put("code", code.take(40)), session()) as JSONObject
        return Joined(
            institutionName = j.optString("institutionName", "University"),
            rollNo = j.optString("rollNo"), name = j.optString("name"),
            classes = j.optInt("classes"),
        )
    }

    // --- roster / linking ---

    suspend fun records(orgId: String, academicRole: String): List<StudentRecord> {
        // Missing "items" gives an empty roster rather than an error.
        val j = core.get(path(orgId, "records"), session(), role(academicRole)) as JSONObject
        // accountName becomes null when it is blank or the text "null", so unlinked rows carry no
        // name. The list is then ordered by Records.sortKey of the roll number.
        return objects(j.optJSONArray("items")).map {
            StudentRecord(
                rollNo = it.optString("rollNo"), name = it.optString("name"),
                programme = it.optString("programme"), batch = it.optString("batch"),
                linked = it.optBoolean("linked"),
                accountName = it.optString("accountName").takeUnless { n -> n.isBlank() || n == "null" },
                codeActive = it.optBoolean("codeActive"),
                pendingClasses = it.optInt("pendingClasses"),
            )
        }.sortedBy { Records.sortKey(it.rollNo) }
    }

    /**
     * Returns null when the reply has no "record" object.
     */
    suspend fun myRecord(orgId: String, academicRole: String): MyRecord? =
        (core.get(path(orgId, "records/me"), session(), role(academicRole)) as JSONObject)
            .optJSONObject("record")?.let(::record)

    private fun record(j: JSONObject) = MyRecord(
        rollNo = j.optString("rollNo"),
        name = j.optString("name"), programme = j.optString("programme"),
        batch = j.optString("batch"),
    )

    /**
     * Accepts 1 to 1000 rows. Each code goes through Records.hash, and only that result is sent as
     * codeHash.
     */
    suspend fun import(orgId: String, requestId: String, rows: List<Pair<Records.Row, String>>): Pair<Int, List<String>> {
        require(rows.size in 1..1000)
        val payload = JSONArray()
        rows.forEach { (row, code) -> payload.put(JSONObject()
            .put("rollNo", row.rollNo).put("name", row.name)
            .put("programme", row.programme).put("batch", row.batch)
            .put("codeHash", Records.hash(code))) }
        val j = core.post(path(orgId, "records/import"), JSONObject()
            .put("requestId", requestId).put("rows", payload), session(), role("admin")) as JSONObject
        // Missing "skipped" gives an empty list. The result pairs the "added" count, 0 if absent,
        // with these roll numbers.
        val skipped = j.optJSONArray("skipped")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        return j.optInt("added") to skipped
    }

    /**
     * Sends a new code for one roll number, hashed the same way as in import. It requires the
     * admin role.
     */
    suspend fun reissue(orgId: String, requestId: String, rollNo: String, code: String) {
        core.post(path(orgId, "records/code"), JSONObject()
            .put("requestId", requestId).put("rollNo", rollNo)
            .put("codeHash", Records.hash(code)), session(), role("admin"))
    }

    /**
     * Sends profileId as an explicit JSON null, and caps the reason at 300 characters.
     */
    suspend fun unlink(orgId: String, requestId: String, rollNo: String, reason: String) {
        core.post(path(orgId, "records/link"), JSONObject()
            .put("requestId", requestId).put("rollNo", rollNo)
            .put("profileId", JSONObject.NULL).put("reason", reason.take(300)), session(), role("admin"))
    }

    /**
     * from and to are sent exactly as given. The reply's enrolled and pending counts each read 0
     * when absent.
     */
    suspend fun enrol(orgId: String, requestId: String, classId: String, from: String, to: String): Pair<Int, Int> {
        val j = core.post(path(orgId, "records/enrol"), JSONObject()
            .put("requestId", requestId).put("classId", cls(classId))
            .put("from", from).put("to", to), session(), role("admin")) as JSONObject
        return j.optInt("enrolled") to j.optInt("pending")
    }

    // --- the results pipeline ---

    private fun rules(j: JSONObject?): GradingRules {
        // With no settings object, the defaults are the UGC scale, formula "x10" and revision 0.
        if (j == null) return GradingRules(Results.UGC, "x10", 0)
        // An empty or missing band list falls back to the UGC bands. passPercent defaults to 40,
        // and absent minimums read 0.
        val bands = objects(j.optJSONArray("bands"))
            .map { Results.Band(it.optString("letter"), it.optInt("points"), it.optInt("minPercent")) }
        return GradingRules(
            scale = Results.Scale(bands.ifEmpty { Results.UGC.bands },
                j.optInt("passPercent", 40), j.optInt("internalMin"), j.optInt("externalMin")),
            formula = j.optString("percentFormula", "x10"),
            revision = j.optInt("revision"),
        )
    }

    suspend fun gradingRules(orgId: String, academicRole: String): GradingRules {
        val j = core.get(path(orgId, "results/settings"), session(), role(academicRole)) as JSONObject
        return rules(j.optJSONObject("settings"))
    }

    /**
     * Sends the revision held in settings and returns the rules as the server echoes them. It
     * always uses the admin role.
     */
    suspend fun saveGradingRules(orgId: String, requestId: String, settings: GradingRules): GradingRules {
        val j = core.post(path(orgId, "results/settings"), JSONObject()
            .put("requestId", requestId).put("revision", settings.revision)
            .put("bands", JSONArray().apply { settings.scale.bands.forEach {
                put(JSONObject().put("letter", it.letter).put("points", it.points).put("minPercent", it.minPercent))
            } })
            .put("passPercent", settings.scale.passPercent)
            .put("internalMin", settings.scale.internalMinPercent)
            .put("externalMin", settings.scale.externalMinPercent)
            .put("percentFormula", settings.formula), session(), role("admin")) as JSONObject
        return rules(j.optJSONObject("settings"))
    }

    /** Only this student's own results, grouped by semester in start order. */
    suspend fun myResults(orgId: String): MyResults {
        // Rows are grouped by semesterId, and the groups are ordered by comparing their first
        // row's semesterStart as plain text. Each semester takes its name from that first row.
        val j = core.get(path(orgId, "results/me"), session(), role("student")) as JSONObject
        val semesters = objects(j.optJSONArray("items"))
            .groupBy({ it.optString("semesterId") }, { it })
            .values.sortedBy { it.first().optString("semesterStart") }
            .map { rows -> Results.Semester(rows.first().optString("semesterName"),
                rows.map {
                    // internal, total and percent use optDouble, which gives NaN when absent.
                    // external goes through num, so a missing external mark stays null.
                    Results.published(it.optString("className"), it.optInt("credits"),
                        it.optDouble("internal"), num(it, "external"),
                        it.optDouble("total"), it.optDouble("percent"),
                        it.optString("letter"), it.optInt("points"),
                        it.optBoolean("passed"), it.optInt("earned"))
                }) }
        // A missing record gives null, and missing settings fall back to the defaults in rules.
        return MyResults(j.optJSONObject("record")?.let(::record),
            rules(j.optJSONObject("settings")), semesters)
    }

    // --- course model + marks + publishing ---

    suspend fun course(orgId: String, academicRole: String, classId: String): CourseMeta? {
        val j = core.get(path(orgId, "classes/${cls(classId)}/course"), session(), role(academicRole)) as JSONObject
        // Returns null when the class has no course yet.
        val c = j.optJSONObject("course") ?: return null
        return CourseMeta(c.optString("code"), c.optInt("credits"),
            c.optInt("internalMax"), c.optInt("externalMax"), c.optInt("revision"))
    }

    suspend fun saveCourse(orgId: String, academicRole: String, requestId: String,
                           classId: String, meta: CourseMeta): CourseMeta {
        // The course code is cut to 20 characters, and the revision comes from the meta that was
        // passed in.
        val j = core.post(path(orgId, "classes/${cls(classId)}/course"), JSONObject()
            .put("requestId", requestId).put("revision", meta.revision)
            .put("code", meta.code.take(20)).put("credits", meta.credits)
            .put("internalMax", meta.internalMax).put("externalMax", meta.externalMax),
            session(), role(academicRole)) as JSONObject
        // Unlike course, this uses getJSONObject, so a reply without "course" throws instead of
        // returning null.
        val c = j.getJSONObject("course")
        return CourseMeta(c.optString("code"), c.optInt("credits"),
            c.optInt("internalMax"), c.optInt("externalMax"), c.optInt("revision"))
    }

    suspend fun marks(orgId: String, academicRole: String, classId: String): ClassMarks {
        val j = core.get(path(orgId, "classes/${cls(classId)}/marks"), session(), role(academicRole)) as JSONObject
        // Marks are keyed by studentId. If an id appears twice, associate keeps the later row.
        val marks = objects(j.optJSONArray("marks")).associate { it.optString("studentId") to
            MarkRow(it.optString("studentId"), it.optDouble("internal"),
                num(it, "external"), it.optBoolean("absent"), it.optInt("revision")) }
        // Published results are keyed the same way, so a student can have a mark with no result
        // yet.
        val results = objects(j.optJSONArray("results")).associate { it.optString("studentId") to
            ClassResult(it.optString("letter"), it.optInt("points"),
                it.optBoolean("passed"), it.optInt("earned")) }
        // With no "published" object, publisher and time are both null. If the object lacks "at",
        // optLong reads 0.
        val pub = j.optJSONObject("published")
        // Copies every key of "rollNos" to its string value. A missing object gives an empty map.
        val rolls = j.optJSONObject("rollNos")?.let { rolls -> rolls.keys().asSequence()
            .associateWith { rolls.optString(it) } } ?: emptyMap()
        return ClassMarks(marks, pub?.optString("by"), pub?.optLong("at"), results, rolls)
    }

    /** @return the row's new revision. */
    suspend fun saveMarks(orgId: String, academicRole: String, requestId: String, classId: String,
                          studentId: String, internal: Double, external: Double?, absent: Boolean,
                          revision: Int, reason: String?): Int {
        // The student id must have the same UUID shape as the org and class ids.
        require(ID.matches(studentId))
        val body = JSONObject().put("requestId", requestId).put("studentId", studentId)
            .put("internal", internal).put("absent", absent).put("revision", revision)
        // External is sent only for a student who is not absent and has a value. An absent row
        // never carries an external mark.
        if (!absent) external?.let { body.put("external", it) }
        // A reason is attached only when non-blank, capped at 300 characters.
        if (!reason.isNullOrBlank()) body.put("reason", reason.take(300))
        val j = core.post(path(orgId, "classes/${cls(classId)}/marks"), body,
            session(), role(academicRole)) as JSONObject
        // Reads 0 if the reply has no revision.
        return j.optInt("revision")
    }

    /** @return (published, passed). */
    suspend fun publish(orgId: String, academicRole: String, requestId: String, classId: String): Pair<Int, Int> {
        // The body holds only the requestId. The reply's published and passed counts each read 0
        // when absent.
        val j = core.post(path(orgId, "classes/${cls(classId)}/publish"),
            JSONObject().put("requestId", requestId), session(), role(academicRole)) as JSONObject
        return j.optInt("published") to j.optInt("passed")
    }
}
