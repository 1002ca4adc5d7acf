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

/** The ID card's QR issue: it is renewed once [refreshAfter] has passed. */
class CardIssue(val id: String, val issuedAt: Long, val refreshAfter: Long, val expiresAt: Long)

class UniData {
    val slots = mutableListOf<UniSlot>()
    val assignments = mutableListOf<UniAssignment>()
    val submissions = mutableListOf<UniSubmission>()
    val lectures = mutableListOf<UniLecture>()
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
        listOf(slots, assignments, submissions, lectures, notices).forEach { it.clear() }
        presence.clear()
        cards.clear()
        applied.clear()
        attendance.clear()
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
