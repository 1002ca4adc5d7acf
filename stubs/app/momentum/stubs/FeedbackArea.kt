// Test stand-in for the Core backend (not the real service): feedback to the Momentum team and its replies.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** One report; the team's [reply] and [status] are set by a test (the team works on a website). */
class FeedbackReport(
    val id: String,
    val userId: String,
    val clientId: String,
    val category: String,
    val message: String,
    val screenshot: ByteArray?,
    val device: JSONObject?,
    val at: Long,
    var status: String = "received",
    var reply: String? = null,
    var replyAt: Long = 0,
    var replyUnread: Boolean = false,
)

class FeedbackData {
    val reports = mutableListOf<FeedbackReport>()

    fun load(seed: JSONObject, state: StandInState) {
        reports.clear()
    }

    companion object {
        val CATEGORIES = setOf("bug", "idea", "confusing", "safety", "other")
    }
}

private fun FeedbackReport.json(): JSONObject = JSONObject()
    .put("id", id).put("category", category).put("message", message).put("status", status)
    .put("hasScreenshot", screenshot != null).put("reply", reply ?: JSONObject.NULL).put("replyAt", replyAt)
    .put("replyUnread", replyUnread).put("at", at)

fun Routes.feedbackArea(state: StandInState) {
    // The same clientId from the same user is the same report (a retry), not a second one.
    post("/api/v2/feedback") { call ->
        val user = call.user()
        val clientId = call.text("clientId").take(64)
        state.feedback.reports.firstOrNull { it.userId == user.id && it.clientId == clientId }?.let {
            return@post Reply.json(JSONObject().put("feedback", it.json()))
        }
        val category = call.text("category").takeIf { it in FeedbackData.CATEGORIES } ?: throw Refusal(400, "Choose what it's about.", "bad_request")
        val message = call.text("message").trim().takeIf { it.length <= 4000 } ?: throw Refusal(400, "Feedback is up to 4000 characters.", "too_long")
        val shot = call.body.optJSONObject("screenshot")?.let { s ->
            if (s.optString("mime") !in setOf("image/jpeg", "image/png")) throw Refusal(400, "Screenshots are JPEG or PNG.", "bad_request")
            try { java.util.Base64.getDecoder().decode(s.optString("data")) } catch (_: IllegalArgumentException) {
                throw Refusal(400, "The screenshot isn't valid base64.", "bad_request")
            }.takeIf { it.isNotEmpty() && it.size <= 5 * 1024 * 1024 } ?: throw Refusal(413, "Screenshots are up to 5 MB.", "too_large")
        }
        val report = FeedbackReport(StandInState.newId(), user.id, clientId, category, message, shot, call.body.optJSONObject("device"), state.now())
        state.feedback.reports += report
        Reply.json(JSONObject().put("feedback", report.json()))
    }

    get("/api/v2/feedback") { call ->
        val user = call.user()
        val mine = state.feedback.reports.filter { it.userId == user.id }.sortedByDescending { it.at }
        Reply.json(JSONObject().put("items", JSONArray(mine.map { it.json() })))
    }

    post("/api/v2/feedback/([0-9a-f-]{36})/seen") { call ->
        val user = call.user()
        val report = state.feedback.reports.firstOrNull { it.id == call.param(1) && it.userId == user.id }
            ?: throw Refusal(404, "No such feedback.", "not_found")
        report.replyUnread = false
        Reply.json()
    }
}
