// Test stand-in for the Core backend (not the real service): the university's academic data, My Uni and the ID card.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** One weekly lesson: ISO day of week, HH:MM times. */
class UniSlot(
    val id: String,
    val orgId: String,
    val classId: String,
    val teacherId: String,
    val day: Int,
    val start: String,
    val end: String,
    val subject: String,
    val room: String,
)

/** Coursework a class is set; what only a teacher's website sets comes from a test. */
class UniAssignment(val id: String, val classId: String, val type: String, val title: String, val description: String, val due: String)

class UniSubmission(
    val id: String,
    val assignmentId: String,
    val studentId: String,
    var type: String,
    var content: String,
    var at: Long,
    /** submitted, changes_requested or accepted. */
    var state: String,
    var grade: String?,
    var feedback: String?,
    var revision: Int,
)

/** A class's recorded lecture; the board that records it is the classroom's, so tests add them. */
class UniLecture(
    val id: String,
    val classId: String,
    val teacherId: String,
    var state: String,
    var title: String,
    val subject: String,
    var topics: List<String>,
    var description: String,
    val date: String,
    var publishedAt: Long = 0,
) {
    val questions = mutableListOf<UniQuestion>()
}

class UniQuestion(val id: String, val askerId: String, val body: String, val atSeconds: Int?, val createdAt: Long) {
    var state = "open"
    /** body, by (name), at. */
    val answers = mutableListOf<Triple<String, String, Long>>()
}

/** A notice a university posts, to one class or ([classId] null) to everyone in it. */
class CampusNotice(val id: String, val orgId: String, val classId: String?, val category: String, val title: String, val content: String, val created: Long)
/** A roster row the university registered; a student links it to their account with its joining code. */
class UniRecord(val orgId: String, val rollNo: String, val name: String, val programme: String, val batch: String) {
    var userId: String? = null
    /** SHA-256 hex of the normalised joining code while one is live. */
    var codeHash: String? = null
    /** Classes the student goes into once they join. */
    val pendingClasses = LinkedHashSet<String>()
}

/** A class's course: its code, credits and how its marks split. */
class UniCourse(val code: String, val credits: Int, val internalMax: Int, val externalMax: Int, val revision: Int)

class UniMark(val internal: Double, val external: Double?, val absent: Boolean, val revision: Int)

/** A published grade, kept as it was given. */
class UniResult(val internal: Double, val external: Double?, val total: Double, val percent: Double, val letter: String, val points: Int, val passed: Boolean, val earned: Int)

/** A university's grading rules: bands (letter, points, minPercent) from the highest. */
class UniGrading(val bands: List<Triple<String, Int, Int>>, val passPercent: Int, val internalMin: Int, val externalMin: Int, val formula: String, val revision: Int)

/** A classroom board as it stands in the room, showing [code] until a teacher approves it; tests put them up. */
class UniBoard(val code: String, val name: String)

/** A live class on a board: [rev] grows with every change, so a waiting follow answers. */
class UniLive(val id: String, val board: UniBoard, val classId: String, val teacherId: String, val subject: String, val startedAt: Long) {
    var rev = 1L
    var state = "live"
    var endedBy: String? = null
    /** recording, paused or null; [recorded] once it was ever started. */
    var recordingState: String? = null
    var recorded = false
}

/** The ID card's QR issue: it is renewed once [refreshAfter] has passed. */
class CardIssue(val id: String, val issuedAt: Long, val refreshAfter: Long, val expiresAt: Long)

class UniData {
    val slots = mutableListOf<UniSlot>()
    val assignments = mutableListOf<UniAssignment>()
    val submissions = mutableListOf<UniSubmission>()
    val lectures = mutableListOf<UniLecture>()
    val records = mutableListOf<UniRecord>()
    /** classId → its course. */
    val courses = HashMap<String, UniCourse>()
    /** (classId, studentId) → marks; results and who published them likewise. */
    val marks = LinkedHashMap<Pair<String, String>, UniMark>()
    val results = LinkedHashMap<Pair<String, String>, UniResult>()
    val published = HashMap<String, Pair<String, Long>>()
    /** orgId → grading rules. */
    val grading = HashMap<String, UniGrading>()
    val boards = mutableListOf<UniBoard>()
    val lives = mutableListOf<UniLive>()
    /** (classId, studentId, date YYYY-MM-DD) → present, late, absent or excused. */
    val attendance = LinkedHashMap<Triple<String, String, String>, String>()
    val notices = mutableListOf<CampusNotice>()
    /** (orgId, teacherId, date YYYY-MM-DD) → present, absent, on_leave or half_day, as the college office records it. */
    val presence = LinkedHashMap<Triple<String, String, String>, String>()
    /** userId → the card's current QR issue. */
    val cards = LinkedHashMap<String, CardIssue>()
    /** Request ids already applied, so a resent write changes nothing. */
    val applied = HashSet<String>()

    /** Seed `university.schedules: [{class, teacher, day, start, end, subject, room}]`. */
    fun load(seed: JSONObject, state: StandInState) {
        listOf(slots, assignments, submissions, lectures, notices, records, boards, lives).forEach { it.clear() }
        listOf(courses, marks, results, published, grading).forEach { it.clear() }
        presence.clear()
        cards.clear()
        applied.clear()
        attendance.clear()
        // Every roll number the university gave is a record, linked to its student.
        state.organizations.values.forEach { o ->
            o.rollNos.forEach { (uid, roll) -> records += UniRecord(o.id, roll, state.users[uid]?.name ?: roll, "", "").also { it.userId = uid } }
        }
        val uni = seed.optJSONObject("university") ?: return
        val list = uni.optJSONArray("schedules") ?: JSONArray()
        for (i in 0 until list.length()) {
            val s = list.getJSONObject(i)
            val cls = state.classes[s.getString("class")] ?: error("The seed names an unknown class: ${s.getString("class")}")
            slots += UniSlot(StandInState.newId(), cls.orgId, cls.id, state.seedUser(s.getString("teacher")).id,
                s.getInt("day"), s.getString("start"), s.getString("end"), s.getString("subject"), s.optString("room"))
        }
    }
}

private val ROLES = setOf("admin", "head", "teacher", "student")

/** The caller, the university named in the path and the academic role it asks as (the header), or a refusal. */
private class Academic(val user: User, val org: Organization, val role: String)

private fun StandInState.academic(call: Call, orgId: String, header: Boolean = true): Academic {
    val user = call.user()
    val org = organizations[orgId]?.takeIf { it.kind == "education" }
        ?: throw Refusal(404, "This university isn't on Momentum.", "not_found")
    val held = org.roles[user.id] ?: throw Refusal(403, "You're not in this university.", "forbidden")
    if (!header) return Academic(user, org, "")
    val role = call.header("X-Academic-Role")?.takeIf { it in ROLES }
        ?: throw Refusal(400, "Say which role you're acting as.", "bad_request")
    if (role !in held) throw Refusal(403, "You don't have the $role role here.", "forbidden")
    return Academic(user, org, role)
}

/** The classes [a] sees as its role: a student the ones they're in, a teacher the ones they teach, a lead all. */
private fun StandInState.classesFor(a: Academic): List<SchoolClass> = classes.values.filter { c ->
    c.orgId == a.org.id && when (a.role) {
        "student" -> a.user.id in c.students
        "teacher" -> a.user.id in c.teachers
        else -> true
    }
}

private fun StandInState.classFor(a: Academic, id: String): SchoolClass =
    classesFor(a).firstOrNull { it.id == id } ?: throw Refusal(404, "This class isn't yours.", "not_found")

private fun UniSlot.json() = JSONObject().put("id", id).put("class_id", classId).put("teacher_id", teacherId)
    .put("teacherProfileId", teacherId).put("day_of_week", day).put("start_time", start).put("end_time", end)
    .put("subject", subject).put("room", room)

/** Roll numbers in order, numbers by value: "NWU-21-010" after "NWU-21-9". */
private fun rollKey(roll: String) = Regex("\\d+").replace(roll.uppercase()) { it.value.padStart(10, '0') }

private fun codeHash(code: String) = java.security.MessageDigest.getInstance("SHA-256")
    .digest(code.replace(Regex("[\\s-]"), "").uppercase().toByteArray()).joinToString("") { "%02x".format(it) }

private val UGC = listOf(Triple("O", 10, 90), Triple("A+", 9, 80), Triple("A", 8, 70), Triple("B+", 7, 60), Triple("B", 6, 50), Triple("C", 5, 45), Triple("P", 4, 40), Triple("F", 0, 0))

/** Grades [m] in [c] by [g] (or the UGC scale with a 40% pass): absent is "Ab"; a fail takes the last band. */
private fun grade(g: UniGrading?, c: UniCourse, m: UniMark): UniResult {
    val ext = m.external?.takeUnless { m.absent } ?: return UniResult(m.internal, null, m.internal, 0.0, "Ab", 0, false, 0)
    val total = m.internal + ext
    val percent = if (c.internalMax + c.externalMax == 0) 0.0 else total * 100 / (c.internalMax + c.externalMax)
    val bands = g?.bands ?: UGC
    val passed = percent >= (g?.passPercent ?: 40) && (c.internalMax == 0 || m.internal * 100 / c.internalMax >= (g?.internalMin ?: 0)) &&
        (c.externalMax == 0 || ext * 100 / c.externalMax >= (g?.externalMin ?: 0))
    val band = if (passed) bands.first { percent >= it.third } else bands.last()
    val earned = passed && band.second > 0
    return UniResult(m.internal, ext, total, percent, band.first, band.second, earned, if (earned) c.credits else 0)
}

private fun UniGrading.json() = JSONObject().put("bands", JSONArray(bands.map { (l, p, min) -> JSONObject().put("letter", l).put("points", p).put("minPercent", min) }))
    .put("passPercent", passPercent).put("internalMin", internalMin).put("externalMin", externalMin).put("percentFormula", formula).put("revision", revision)

private fun UniCourse.json() = JSONObject().put("code", code).put("credits", credits).put("internalMax", internalMax).put("externalMax", externalMax).put("revision", revision)

fun Routes.uniArea(state: StandInState) {
    val id = "([0-9a-f-]{36})"
    val academic = "/api/v2/organizations/$id/academic"

    get("/api/v2/organizations") { call ->
        val user = call.user()
        val items = state.organizations.values.filter { user.id in it.roles }.map { o ->
            JSONObject()
                .put("entity", JSONObject().put("id", o.id).put("kind", o.kind).put("status", "approved").put("displayName", o.name).put("revision", 1))
                .put("membership", JSONObject().put("role", if ("admin" in o.roles.getValue(user.id)) "manager" else "member"))
        }
        Reply.json(JSONObject().put("items", JSONArray(items)))
    }

    get("$academic/me") { call ->
        val a = state.academic(call, call.param(1), header = false)
        Reply.json(JSONObject().put("roles", JSONArray(a.org.roles.getValue(a.user.id))))
    }

    get("$academic/classes") { call ->
        val a = state.academic(call, call.param(1))
        Reply.json(JSONObject().put("items", JSONArray(state.classesFor(a).map { JSONObject().put("id", it.id).put("name", it.name) })))
    }

    get("$academic/classes/$id/members") { call ->
        val a = state.academic(call, call.param(1))
        val c = state.classFor(a, call.param(2))
        val people = c.teachers.map { it to "teacher" } + c.students.map { it to "student" }
        Reply.json(JSONObject().put("items", JSONArray(people.mapNotNull { (uid, role) ->
            state.users[uid]?.let { JSONObject().put("userId", it.id).put("displayName", it.name).put("role", role) }
        })))
    }

    get("$academic/schedules") { call ->
        val a = state.academic(call, call.param(1))
        val mine = state.classesFor(a).map { it.id }.toSet()
        val slots = state.uni.slots.filter { it.orgId == a.org.id && (it.classId in mine || (a.role == "teacher" && it.teacherId == a.user.id)) }
        Reply.json(JSONObject().put("items", JSONArray(slots.map { it.json() })))
    }

    post("$academic/schedules") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role !in setOf("admin", "head")) throw Refusal(403, "Only management and admins add to the timetable.", "forbidden")
        val requestId = call.text("requestId")
        val c = state.classFor(a, call.text("classId"))
        val teacher = call.text("teacherId").takeIf { it in c.teachers } ?: throw Refusal(400, "This teacher doesn't teach the class.", "bad_request")
        val day = call.body.optInt("dayOfWeek").takeIf { it in 1..7 } ?: throw Refusal(400, "Give the day as 1 (Monday) to 7.", "bad_request")
        val time = Regex("([01]\\d|2[0-3]):[0-5]\\d")
        val start = call.text("startTime").takeIf { time.matches(it) } ?: throw Refusal(400, "Give the start as HH:MM.", "bad_request")
        val end = call.text("endTime").takeIf { time.matches(it) && it > start } ?: throw Refusal(400, "Give an end as HH:MM after the start.", "bad_request")
        val subject = call.text("subject").takeIf { it.length <= 160 } ?: throw Refusal(400, "Keep the subject under 160 characters.", "bad_request")
        val room = call.body.optString("room").takeIf { it.length <= 80 } ?: throw Refusal(400, "Keep the room under 80 characters.", "bad_request")
        if (state.uni.applied.add(requestId)) state.uni.slots += UniSlot(StandInState.newId(), a.org.id, c.id, teacher, day, start, end, subject, room)
        Reply.json()
    }

    post("/api/v2/organizations/join/academic") { call ->
        val me = call.user()
        call.text("requestId")
        val hash = codeHash(call.text("code").take(40))
        val r = state.uni.records.firstOrNull { it.codeHash == hash } ?: throw Refusal(404, "This code doesn't work. Check it with your college.", "not_found")
        val org = state.organizations.getValue(r.orgId)
        if (org.rollNos[me.id] != null) throw Refusal(409, "You already have a roll number at ${org.name}.", "conflict")
        r.userId = me.id; r.codeHash = null
        org.roles.getOrPut(me.id) { mutableListOf() }.let { if ("student" !in it) it += "student" }
        org.rollNos[me.id] = r.rollNo
        r.pendingClasses.forEach { id -> state.classes[id]?.students?.let { if (me.id !in it) it += me.id } }
        val classes = r.pendingClasses.size
        r.pendingClasses.clear()
        Reply.json(JSONObject().put("institutionName", org.name).put("rollNo", r.rollNo).put("name", r.name).put("classes", classes))
    }

    fun Academic.admin() { if (role != "admin") throw Refusal(403, "Only the university's admins keep its records.", "forbidden") }

    get("$academic/records") { call ->
        val a = state.academic(call, call.param(1)).also { it.admin() }
        Reply.json(JSONObject().put("items", JSONArray(state.uni.records.filter { it.orgId == a.org.id }.map { r ->
            JSONObject().put("rollNo", r.rollNo).put("name", r.name).put("programme", r.programme).put("batch", r.batch)
                .put("linked", r.userId != null).put("accountName", r.userId?.let { state.users[it]?.name } ?: JSONObject.NULL)
                .put("codeActive", r.codeHash != null).put("pendingClasses", r.pendingClasses.size)
        })))
    }

    post("$academic/records/import") { call ->
        val a = state.academic(call, call.param(1)).also { it.admin() }
        call.text("requestId")
        val rows = call.body.optJSONArray("rows")?.takeIf { it.length() in 1..1000 } ?: throw Refusal(400, "Send 1 to 1,000 rows.", "bad_request")
        val skipped = mutableListOf<String>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val roll = row.optString("rollNo").uppercase()
            if (roll.isBlank() || row.optString("name").isBlank()) throw Refusal(400, "Row ${i + 1} needs a roll number and a name.", "bad_request")
            if (state.uni.records.any { it.orgId == a.org.id && it.rollNo == roll }) { skipped += roll; continue }
            state.uni.records += UniRecord(a.org.id, roll, row.optString("name"), row.optString("programme"), row.optString("batch"))
                .also { it.codeHash = row.optString("codeHash").ifBlank { null } }
        }
        Reply.json(JSONObject().put("added", rows.length() - skipped.size).put("skipped", JSONArray(skipped)))
    }

    post("$academic/records/code") { call ->
        val a = state.academic(call, call.param(1)).also { it.admin() }
        val r = state.uni.records.firstOrNull { it.orgId == a.org.id && it.rollNo == call.text("rollNo") } ?: throw Refusal(404, "No such roll number.", "not_found")
        r.codeHash = call.text("codeHash")
        Reply.json()
    }

    post("$academic/records/enrol") { call ->
        val a = state.academic(call, call.param(1)).also { it.admin() }
        val c = state.classFor(a, call.text("classId"))
        val (from, to) = rollKey(call.text("from")) to rollKey(call.text("to"))
        var enrolled = 0
        var pending = 0
        state.uni.records.filter { it.orgId == a.org.id && rollKey(it.rollNo) in from..to }.forEach { r ->
            val uid = r.userId
            if (uid == null) { if (r.pendingClasses.add(c.id)) pending++ }
            else if (uid !in c.students) { c.students += uid; enrolled++ }
        }
        Reply.json(JSONObject().put("enrolled", enrolled).put("pending", pending))
    }

    get("$academic/results/settings") { call ->
        val a = state.academic(call, call.param(1))
        Reply.json(JSONObject().put("settings", state.uni.grading[a.org.id]?.json() ?: JSONObject.NULL))
    }

    post("$academic/results/settings") { call ->
        val a = state.academic(call, call.param(1)).also { it.admin() }
        if (call.body.optInt("revision") != (state.uni.grading[a.org.id]?.revision ?: 0)) throw Refusal(409, "The grading rules changed meanwhile. Reload them.", "conflict")
        val bands = call.body.optJSONArray("bands") ?: throw Refusal(400, "Send the grade bands.", "bad_request")
        val g = UniGrading((0 until bands.length()).map { bands.getJSONObject(it).let { b -> Triple(b.getString("letter"), b.getInt("points"), b.getInt("minPercent")) } },
            call.body.optInt("passPercent", 40).takeIf { it in 0..100 } ?: throw Refusal(400, "The pass mark is a percentage.", "bad_request"),
            call.body.optInt("internalMin"), call.body.optInt("externalMin"), call.body.optString("percentFormula", "x10"), (state.uni.grading[a.org.id]?.revision ?: 0) + 1)
        state.uni.grading[a.org.id] = g
        Reply.json(JSONObject().put("settings", g.json()))
    }

    get("$academic/classes/$id/course") { call ->
        val a = state.academic(call, call.param(1))
        val c = state.classFor(a, call.param(2))
        Reply.json(JSONObject().put("course", state.uni.courses[c.id]?.json() ?: JSONObject.NULL))
    }

    post("$academic/classes/$id/course") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role == "student") throw Refusal(403, "Students don't set courses.", "forbidden")
        val c = state.classFor(a, call.param(2))
        val now = state.uni.courses[c.id]
        if (call.body.optInt("revision") != (now?.revision ?: 0)) throw Refusal(409, "This course changed meanwhile. Reload it.", "conflict")
        val course = UniCourse(call.body.optString("code").take(20), call.body.optInt("credits"), call.body.optInt("internalMax"), call.body.optInt("externalMax"), (now?.revision ?: 0) + 1)
        if (course.credits !in 1..40 || course.internalMax < 0 || course.externalMax < 0 || course.internalMax + course.externalMax == 0) throw Refusal(400, "Give the credits and what the marks are out of.", "bad_request")
        state.uni.courses[c.id] = course
        Reply.json(JSONObject().put("course", course.json()))
    }

    get("$academic/classes/$id/marks") { call ->
        val a = state.academic(call, call.param(1))
        val c = state.classFor(a, call.param(2))
        val org = a.org
        val mine = { sid: String -> a.role != "student" || sid == a.user.id }
        Reply.json(JSONObject()
            .put("marks", JSONArray(state.uni.marks.filter { it.key.first == c.id && mine(it.key.second) }.map { (k, m) ->
                JSONObject().put("studentId", k.second).put("internal", m.internal).put("external", m.external ?: JSONObject.NULL).put("absent", m.absent).put("revision", m.revision)
            }))
            .put("results", JSONArray(state.uni.results.filter { it.key.first == c.id && mine(it.key.second) }.map { (k, r) ->
                JSONObject().put("studentId", k.second).put("letter", r.letter).put("points", r.points).put("passed", r.passed).put("earned", r.earned)
            }))
            .put("published", state.uni.published[c.id]?.let { (by, at) -> JSONObject().put("by", by).put("at", at) } ?: JSONObject.NULL)
            .put("rollNos", JSONObject(c.students.filter(mine).mapNotNull { sid -> org.rollNos[sid]?.let { sid to it } }.toMap())))
    }

    post("$academic/classes/$id/marks") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role == "student") throw Refusal(403, "Students don't enter marks.", "forbidden")
        val c = state.classFor(a, call.param(2))
        val student = call.text("studentId").takeIf { it in c.students } ?: throw Refusal(404, "This student isn't in the class.", "not_found")
        val course = state.uni.courses[c.id] ?: throw Refusal(409, "Set this course's credits and marks split first.", "conflict")
        val key = c.id to student
        val now = state.uni.marks[key]
        if (call.body.optInt("revision") != (now?.revision ?: 0)) throw Refusal(409, "These marks changed meanwhile. Reload them.", "conflict")
        val absent = call.body.optBoolean("absent")
        val mark = UniMark(call.body.optDouble("internal"), if (absent || !call.body.has("external")) null else call.body.optDouble("external"), absent, (now?.revision ?: 0) + 1)
        if (mark.internal.isNaN() || mark.internal !in 0.0..course.internalMax.toDouble() || (mark.external ?: 0.0) !in 0.0..course.externalMax.toDouble())
            throw Refusal(400, "Marks must be within what the course is out of.", "bad_request")
        // A published class is corrected only with a reason, and its grade follows at once.
        if (c.id in state.uni.published) {
            if (call.body.optString("reason").isBlank()) throw Refusal(409, "These marks are published: say why you're correcting them.", "conflict")
            state.uni.results[key] = grade(state.uni.grading[a.org.id], course, mark)
        }
        state.uni.marks[key] = mark
        Reply.json(JSONObject().put("revision", mark.revision))
    }

    post("$academic/classes/$id/publish") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role == "student") throw Refusal(403, "Students don't publish results.", "forbidden")
        val c = state.classFor(a, call.param(2))
        val course = state.uni.courses[c.id] ?: throw Refusal(409, "Set this course's credits and marks split first.", "conflict")
        val marked = state.uni.marks.filter { it.key.first == c.id }
        if (marked.isEmpty()) throw Refusal(409, "Enter marks before publishing.", "conflict")
        marked.forEach { (k, m) -> state.uni.results[k] = grade(state.uni.grading[a.org.id], course, m) }
        state.uni.published[c.id] = a.user.name to state.now()
        Reply.json(JSONObject().put("published", marked.size).put("passed", marked.keys.count { state.uni.results.getValue(it).passed }))
    }

    get("$academic/results/me") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role != "student") throw Refusal(403, "Results are a student's own.", "forbidden")
        val record = state.uni.records.firstOrNull { it.orgId == a.org.id && it.userId == a.user.id }
        val items = state.uni.results.filter { it.key.second == a.user.id && it.key.first in state.uni.published }.map { (k, r) ->
            val course = state.uni.courses.getValue(k.first)
            JSONObject().put("semesterId", a.org.id).put("semesterName", "This semester").put("semesterStart", "")
                .put("className", state.classes.getValue(k.first).name).put("credits", course.credits)
                .put("internal", r.internal).put("external", r.external ?: JSONObject.NULL).put("total", r.total).put("percent", r.percent)
                .put("letter", r.letter).put("points", r.points).put("passed", r.passed).put("earned", r.earned)
        }
        Reply.json(JSONObject()
            .put("record", record?.let { JSONObject().put("rollNo", it.rollNo).put("name", it.name).put("programme", it.programme).put("batch", it.batch) } ?: JSONObject.NULL)
            .put("settings", state.uni.grading[a.org.id]?.json() ?: JSONObject.NULL).put("items", JSONArray(items)))
    }

    get("$academic/people") { call ->
        val a = state.academic(call, call.param(1))
        val staff = a.org.roles.filter { (_, roles) -> roles.any { it != "student" } }.keys
        Reply.json(JSONObject().put("items", JSONArray(staff.mapNotNull { uid ->
            state.users[uid]?.let { JSONObject().put("profileId", it.id).put("displayName", it.name) }
        })))
    }

    get("$academic/classes/$id/attendance") { call ->
        val a = state.academic(call, call.param(1))
        val c = state.classFor(a, call.param(2))
        val marks = state.uni.attendance.filter { (key, _) -> key.first == c.id && (a.role != "student" || key.second == a.user.id) }
        Reply.json(JSONObject().put("items", JSONArray(marks.map { (key, status) ->
            JSONObject().put("student_id", key.second).put("date", key.third).put("status", status)
        })))
    }

    post("$academic/classes/$id/attendance") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role == "student") throw Refusal(403, "Students don't take the register.", "forbidden")
        val c = state.classFor(a, call.param(2))
        val requestId = call.text("requestId")
        val student = call.text("studentId").takeIf { it in c.students } ?: throw Refusal(404, "This student isn't in the class.", "not_found")
        val date = call.text("date").takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) } ?: throw Refusal(400, "Give the date as YYYY-MM-DD.", "bad_request")
        val status = call.text("status").takeIf { it in setOf("present", "late", "absent", "excused") } ?: throw Refusal(400, "Mark present, late, absent or excused.", "bad_request")
        if (state.uni.applied.add(requestId)) state.uni.attendance[Triple(c.id, student, date)] = status
        Reply.json()
    }

    get("$academic/notices") { call ->
        val a = state.academic(call, call.param(1))
        val mine = state.classesFor(a).map { it.id }.toSet()
        Reply.json(JSONObject().put("items", JSONArray(state.uni.notices.filter { it.orgId == a.org.id && (it.classId == null || it.classId in mine) }.map {
            JSONObject().put("id", it.id).put("class_id", it.classId ?: JSONObject.NULL).put("category", it.category)
                .put("title", it.title).put("content", it.content).put("created", it.created)
        })))
    }

    post("$academic/notices") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role == "student") throw Refusal(403, "Students don't post notices.", "forbidden")
        val requestId = call.text("requestId")
        val classId = call.body.optString("classId").ifBlank { null }?.let { state.classFor(a, it).id }
        val title = call.text("title").trim().takeIf { it.isNotEmpty() && it.length <= 200 } ?: throw Refusal(400, "Give the notice a title of up to 200 characters.", "bad_request")
        val content = call.text("content").takeIf { it.length <= 4096 } ?: throw Refusal(400, "Keep a notice under 4,096 characters.", "bad_request")
        if (state.uni.applied.add(requestId)) state.uni.notices += CampusNotice(StandInState.newId(), a.org.id, classId, call.text("category"), title, content, state.now())
        Reply.json()
    }

    get("$academic/presence") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role == "student") throw Refusal(403, "Only staff see who is in today.", "forbidden")
        Reply.json(JSONObject().put("items", JSONArray(state.uni.presence.filterKeys { it.first == a.org.id }.map { (key, status) ->
            JSONObject().put("teacherProfileId", key.second).put("date", key.third).put("status", status)
        })))
    }

    get("$academic/classes/$id/assignments") { call ->
        val a = state.academic(call, call.param(1))
        val c = state.classFor(a, call.param(2))
        Reply.json(JSONObject().put("items", JSONArray(state.uni.assignments.filter { it.classId == c.id }.map {
            JSONObject().put("id", it.id).put("type", it.type).put("title", it.title).put("description", it.description).put("due_date", it.due)
        })))
    }

    get("$academic/assignments/$id/submissions") { call ->
        val a = state.academic(call, call.param(1))
        val work = state.uni.assignments.firstOrNull { it.id == call.param(2) } ?: throw Refusal(404, "This work isn't set.", "not_found")
        state.classFor(a, work.classId)
        val seen = state.uni.submissions.filter { it.assignmentId == work.id && (a.role != "student" || it.studentId == a.user.id) }
        Reply.json(JSONObject().put("items", JSONArray(seen.map { s ->
            JSONObject().put("id", s.id).put("student_id", s.studentId).put("submission_type", s.type).put("content", s.content)
                .put("submitted_at", s.at).put("review_state", s.state).put("grade", s.grade ?: JSONObject.NULL)
                .put("feedback", s.feedback ?: JSONObject.NULL).put("revision", s.revision)
        })))
    }

    post("$academic/assignments/$id/submissions") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role != "student") throw Refusal(403, "Only students hand work in.", "forbidden")
        val work = state.uni.assignments.firstOrNull { it.id == call.param(2) } ?: throw Refusal(404, "This work isn't set.", "not_found")
        state.classFor(a, work.classId)
        val requestId = call.text("requestId")
        if (!state.uni.applied.add(requestId)) return@post Reply.json()
        val type = call.text("submissionType").takeIf { it in setOf("text", "url") } ?: throw Refusal(400, "Hand in text or a link.", "bad_request")
        val content = call.text("content").takeIf { it.length <= 4096 } ?: throw Refusal(400, "That's too long to hand in.", "bad_request")
        val mine = state.uni.submissions.firstOrNull { it.assignmentId == work.id && it.studentId == a.user.id }
        if (mine == null) {
            state.uni.submissions += UniSubmission(StandInState.newId(), work.id, a.user.id, type, content, state.now(), "submitted", null, null, 1)
        } else {
            if (call.body.optInt("revision") != mine.revision) { state.uni.applied.remove(requestId); throw Refusal(409, "Your work changed since you opened it. Reload and try again.", "conflict") }
            if (mine.state == "accepted") throw Refusal(409, "This work is already marked.", "conflict")
            mine.type = type; mine.content = content; mine.at = state.now(); mine.state = "submitted"; mine.revision++
        }
        Reply.json()
    }

    post("$academic/submissions/$id/review") { call ->
        val a = state.academic(call, call.param(1))
        if (a.role == "student") throw Refusal(403, "Students don't mark work.", "forbidden")
        val sub = state.uni.submissions.firstOrNull { it.id == call.param(2) } ?: throw Refusal(404, "This work wasn't handed in.", "not_found")
        state.classFor(a, state.uni.assignments.first { it.id == sub.assignmentId }.classId)
        val requestId = call.text("requestId")
        if (!state.uni.applied.add(requestId)) return@post Reply.json()
        if (call.body.optInt("revision") != sub.revision) { state.uni.applied.remove(requestId); throw Refusal(409, "The student handed in again. Reload to see it.", "conflict") }
        sub.state = call.text("decision").takeIf { it in setOf("accepted", "changes_requested") } ?: throw Refusal(400, "Accept it or ask for changes.", "bad_request")
        sub.grade = call.body.optString("grade").take(80).ifBlank { null }
        sub.feedback = call.body.optString("feedback").take(2000).ifBlank { null }
        Reply.json()
    }

    val lectures = "/api/v2/classroom/lectures"
    fun UniLecture.json(viewer: User): JSONObject {
        val cls = state.classes.getValue(classId)
        val teacher = viewer.id == teacherId
        return JSONObject().put("id", this.id).put("state", this.state).put("title", title).put("subject", subject)
            .put("topics", JSONArray(topics)).put("description", description)
            .put("class", JSONObject().put("id", cls.id).put("name", cls.name))
            .put("university", JSONObject().put("name", state.organizations.getValue(cls.orgId).name))
            .put("teacher", JSONObject().put("name", state.users[teacherId]?.name ?: ""))
            .put("date", date).put("publishedAt", if (publishedAt > 0) publishedAt else JSONObject.NULL)
            .put("recording", JSONObject().put("state", "none")).put("screenshots", JSONArray())
            .put("openQuestions", questions.count { it.state == "open" }).put("role", if (teacher) "teacher" else "student")
            .put("questions", JSONArray(questions.map { q ->
                JSONObject().put("id", q.id).put("body", q.body).put("state", q.state).put("mine", q.askerId == viewer.id)
                    .put("asker", if (teacher) state.users[q.askerId]?.name ?: "" else "").put("createdAt", q.createdAt)
                    .apply { q.atSeconds?.let { put("atSeconds", it) } }
                    .put("answers", JSONArray(q.answers.map { (b, by, at) -> JSONObject().put("body", b).put("by", by).put("at", at) }))
            }))
    }
    fun list(viewer: User, items: List<UniLecture>) = Reply.json(JSONObject()
        .put("items", JSONArray(items.map { it.json(viewer) })).put("openQuestions", items.sumOf { l -> l.questions.count { it.state == "open" } }))
    /** The lecture [id] as [viewer] may see it: its teacher's, or published to a class they're in. */
    fun lecture(viewer: User, id: String, teacher: Boolean = false): UniLecture =
        state.uni.lectures.firstOrNull { l ->
            l.id == id && (l.teacherId == viewer.id || (!teacher && l.state == "published" && viewer.id in state.classes.getValue(l.classId).students))
        } ?: throw Refusal(404, "This lecture isn't available.", "not_found")

    get("$lectures/teaching") { call ->
        val me = call.user()
        list(me, state.uni.lectures.filter { it.teacherId == me.id })
    }

    get("$lectures/learning") { call ->
        val me = call.user()
        val q = call.query["q"].orEmpty().lowercase()
        list(me, state.uni.lectures.filter { l ->
            l.state == "published" && me.id in state.classes.getValue(l.classId).students && (q.isEmpty() || q in l.title.lowercase() || q in l.subject.lowercase())
        })
    }

    get("$lectures/$id") { call -> Reply.json(lecture(call.user(), call.param(1)).let { it.json(call.user()) }) }

    patch("$lectures/$id") { call ->
        val me = call.user()
        val l = lecture(me, call.param(1), teacher = true)
        val title = call.body.optString("title").trim()
        if (title.isEmpty() || title.length > 160) throw Refusal(400, "Give the lecture a title of up to 160 characters.", "bad_request")
        l.title = title
        l.topics = StandInState.strings(call.body.optJSONArray("topics")).take(10)
        l.description = call.body.optString("description")
        Reply.json(l.json(me))
    }

    post("$lectures/$id/publish") { call ->
        val me = call.user()
        val l = lecture(me, call.param(1), teacher = true)
        if (l.state != "published") { l.state = "published"; l.publishedAt = state.now() }
        Reply.json(JSONObject().put("lecture", l.json(me)).put("notified", state.classes.getValue(l.classId).students.size))
    }

    post("$lectures/$id/questions") { call ->
        val me = call.user()
        val l = lecture(me, call.param(1))
        val body = call.text("body").trim().takeIf { it.length <= 2000 } ?: throw Refusal(400, "Keep a question under 2,000 characters.", "bad_request")
        l.questions += UniQuestion(StandInState.newId(), me.id, body, call.body.optInt("atSeconds", -1).takeIf { it >= 0 }, state.now())
        Reply.json()
    }

    post("$lectures/$id/questions/$id/answer") { call ->
        val me = call.user()
        val q = lecture(me, call.param(1), teacher = true).questions.firstOrNull { it.id == call.param(2) }
            ?: throw Refusal(404, "This question isn't there.", "not_found")
        val text = if (call.body.optBoolean("inClass")) "Answered in class" else call.text("body").take(2000)
        q.answers += Triple(text, me.name, state.now())
        q.state = "answered"
        Reply.json()
    }

    val classroom = "/api/v2/classroom"
    fun UniLive.json() = JSONObject().put("id", this.id).put("rev", rev).put("state", this.state).put("endedBy", endedBy ?: JSONObject.NULL)
        .put("class", JSONObject().put("name", state.classes.getValue(classId).name)).put("subject", subject)
        .put("university", JSONObject().put("name", state.organizations.getValue(state.classes.getValue(classId).orgId).name))
        .put("board", JSONObject().put("name", board.name).put("online", true).put("recording", recordingState == "recording")
            .put("recordingState", recordingState ?: JSONObject.NULL).put("recordingSeconds", 0))
        .put("screenshots", JSONObject().put("synced", 0)).put("startedAt", startedAt).put("now", state.now())
    fun live(me: User, id: String) = state.uni.lives.firstOrNull { it.id == id && it.teacherId == me.id }
        ?: throw Refusal(404, "This class isn't yours.", "not_found")
    /** A change to a live class: a new rev, and every waiting follow wakes. */
    fun UniLive.changed() { rev++; state.lock.notifyAll() }

    get("$classroom/sessions/live") { call ->
        val me = call.user()
        Reply.json(JSONObject().put("items", JSONArray(state.uni.lives.filter { it.teacherId == me.id && it.state == "live" }.map { it.json() })))
    }

    post("$classroom/board/look") { call ->
        call.user()
        val board = state.uni.boards.firstOrNull { it.code == call.text("code").uppercase() && state.uni.lives.none { l -> l.board == it && l.state == "live" } }
            ?: throw Refusal(404, "No board shows this code. Check the code on the board.", "not_found")
        Reply.json(JSONObject().put("board", board.name))
    }

    get("$classroom/my-classes") { call ->
        val me = call.user()
        val now = java.time.LocalDateTime.now()
        val hhmm = "%02d:%02d".format(now.hour, now.minute)
        val mine = state.classes.values.filter { me.id in it.teachers }
        val current = state.uni.slots.firstOrNull { it.teacherId == me.id && it.day == now.dayOfWeek.value && it.start <= hhmm && hhmm < it.end }
        Reply.json(JSONObject().put("classes", JSONArray(mine.map { c ->
            val slots = state.uni.slots.filter { it.classId == c.id && it.teacherId == me.id }
            JSONObject().put("id", c.id).put("name", c.name).put("university", JSONObject().put("name", state.organizations.getValue(c.orgId).name))
                .put("subjects", JSONArray(slots.map { it.subject }.distinct()))
                .put("now", current?.takeIf { it.classId == c.id }?.let { JSONObject().put("subject", it.subject).put("start", it.start).put("end", it.end) } ?: JSONObject.NULL)
        })).put("suggested", current?.let { JSONObject().put("classId", it.classId).put("subject", it.subject) } ?: JSONObject.NULL))
    }

    post("$classroom/board/approve") { call ->
        val me = call.user()
        val board = state.uni.boards.firstOrNull { it.code == call.text("code").uppercase() && state.uni.lives.none { l -> l.board == it && l.state == "live" } }
            ?: throw Refusal(404, "No board shows this code. Check the code on the board.", "not_found")
        val cls = state.classes[call.text("classId")]?.takeIf { me.id in it.teachers } ?: throw Refusal(403, "You don't teach this class.", "forbidden")
        val live = UniLive(StandInState.newId(), board, cls.id, me.id, call.body.optString("subject").take(120), state.now())
        state.uni.lives += live
        Reply.json(JSONObject().put("session", live.json()))
    }

    // The follow waits (under 15 s, the app's read timeout) until the class has changed past [since].
    get("$classroom/sessions/$id") { call ->
        val l = live(call.user(), call.param(1))
        val since = call.query["since"]?.toLongOrNull() ?: 0
        val until = System.currentTimeMillis() + 10_000
        while (l.rev <= since && System.currentTimeMillis() < until) state.lock.wait((until - System.currentTimeMillis()).coerceAtLeast(1))
        Reply.json(l.json())
    }

    post("$classroom/sessions/$id/record") { call ->
        val l = live(call.user(), call.param(1))
        if (l.state != "live") throw Refusal(409, "This class has ended.", "conflict")
        l.recordingState = when (call.text("action")) {
            "start", "resume" -> "recording"
            "pause" -> "paused"
            "stop" -> null
            else -> throw Refusal(400, "Start, pause, resume or stop the recording.", "bad_request")
        }
        if (l.recordingState != null) l.recorded = true
        l.changed()
        Reply.json()
    }

    post("$classroom/sessions/$id/end") { call ->
        val me = call.user()
        val l = live(me, call.param(1))
        if (l.state == "live") {
            l.state = "ended"; l.endedBy = "teacher"; l.recordingState = null
            // A recorded class becomes its draft lecture, under the class's own id.
            if (l.recorded) state.uni.lectures += UniLecture(l.id, l.classId, me.id, "draft", l.subject.ifBlank { state.classes.getValue(l.classId).name }, l.subject, emptyList(), "", java.time.LocalDate.now().toString())
            l.changed()
        }
        Reply.json(l.json())
    }

    get("/api/v2/id-card") { call ->
        val user = call.user()
        val now = state.now()
        val issue = state.uni.cards[user.id]?.takeIf { now < it.refreshAfter }
            ?: CardIssue(StandInState.newId(), now, now + StandInState.DAY, now + 2 * StandInState.DAY).also { state.uni.cards[user.id] = it }
        val orgs = state.organizations.values.filter { user.id in it.roles }
        val college = orgs.firstOrNull { it.kind == "education" }
        val role = college?.roles?.get(user.id)?.firstOrNull()?.replaceFirstChar { it.uppercase() } ?: "Member"
        val card = JSONObject().put("name", user.name).put("momentumId", user.momentumId).put("edition", user.edition)
            .put("type", JSONObject().put("kind", if (college != null) "college" else "member")
                .put("label", if (college != null) "College ID" else "Member").put("college", college?.name ?: ""))
            .put("role", role).put("status", if (user.lifecycle == "active") "active" else "suspended")
            .put("memberSince", now - 400 * StandInState.DAY)
            .put("organizations", JSONArray(orgs.map { o -> JSONObject().put("name", o.name).put("kind", o.kind).put("roles", JSONArray(o.roles.getValue(user.id))) }))
        // The app accepts only the token shape its own check names; the card's issue is told by its link.
        val verify = JSONObject().put("token", "").put("url", "https://id.service.example/verify/${issue.id}")
            .put("refreshAfter", issue.refreshAfter).put("expiresAt", issue.expiresAt)
        Reply.json(JSONObject().put("card", card).put("verify", verify))
    }
}
