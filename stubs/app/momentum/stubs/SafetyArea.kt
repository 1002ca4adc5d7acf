// Test stand-in for the Core backend (not the real service): safety notices and message reports.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** A notice Momentum Safety sent to one user; type "notice" (to them) or "broadcast". */
class SafetyNoticeRow(
    val id: String,
    val userId: String,
    val type: String,
    val from: String,
    val title: String,
    val body: String,
    val at: Long,
    var read: Boolean = false,
)

/** Safety notices: the app only reads them, so they come from the seed or a test (the dev hook). */
class SafetyData {
    val notices = mutableListOf<SafetyNoticeRow>()
    /** Messages reported: (reporter, message id, reason). */
    val messageReports = mutableListOf<Triple<String, String, String>>()

    /** Seed: `safetyNotices: [{to (user id), type?, from?, title, body, minutesAgo}]`. */
    fun load(seed: JSONObject, state: StandInState) {
        notices.clear()
        messageReports.clear()
        val list = seed.optJSONArray("safetyNotices") ?: JSONArray()
        for (i in 0 until list.length()) {
            val n = list.getJSONObject(i)
            notices += SafetyNoticeRow(
                StandInState.newId(), state.seedUser(n.getString("to")).id, n.optString("type", "notice"),
                n.optString("from", "Momentum Safety"), n.getString("title"), n.optString("body"),
                state.now() - n.optLong("minutesAgo") * 60_000,
            )
        }
    }

    /** Sends [title]/[body] to [userId] now (what Momentum Safety does from its console). */
    fun send(state: StandInState, userId: String, title: String, body: String, type: String = "notice") =
        SafetyNoticeRow(StandInState.newId(), userId, type, "Momentum Safety", title, body, state.now()).also { notices += it }
}

/** The signed-in user's safety notices, newest first, and marking one read. */
fun Routes.safetyArea(state: StandInState) {
    get("/api/v2/safety/notices") { call ->
        val me = call.user()
        val mine = state.safety.notices.filter { it.userId == me.id }.sortedByDescending { it.at }
        val items = mine.take(call.limit(30, max = 100)).map { n ->
            JSONObject().put("id", n.id).put("type", n.type).put("from", n.from).put("title", n.title)
                .put("body", n.body).put("at", n.at).put("read", n.read)
        }
        Reply.json(JSONObject().put("items", JSONArray(items)).put("unread", mine.count { !it.read }))
    }

    post("/api/v2/safety/notices/([0-9a-f-]{36})/read") { call ->
        val me = call.user()
        val notice = state.safety.notices.firstOrNull { it.id == call.param(1) && it.userId == me.id }
            ?: throw Refusal(404, "This notice isn't available.", "not_found")
        notice.read = true
        Reply.json()
    }

    // A message the reporter sent or got (in a chat with them or a group they are in), for Momentum Safety.
    post("/api/v2/messages/report") { call ->
        val me = call.user()
        val reason = call.text("reason")
        if (reason !in listOf("Spam", "Harassment", "Unsafe content", "Other")) throw Refusal(400, "Choose a reason.", "bad_request")
        val id = call.text("messageId")
        val m = state.inbox.messages.firstOrNull {
            it.id == id && (me.number == it.from || me.number == it.to || state.inbox.groups[it.to]?.members?.contains(me.number) == true)
        } ?: throw Refusal(404, "That message isn't available.", "not_found")
        state.safety.messageReports += Triple(me.id, m.id, reason)
        Reply.json()
    }
}
