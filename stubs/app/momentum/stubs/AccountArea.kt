// Test stand-in for the Core backend (not the real service): account rights (export of your data, deletion).
package app.momentum.stubs

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** One export of a user's data: made [READY_MS] after the request, downloadable for a day. */
class AccountExport(val id: String, val userId: String, val createdAt: Long, val zip: ByteArray) {
    val readyAt: Long get() = createdAt + READY_MS
    val expiresAt: Long get() = readyAt + StandInState.DAY

    companion object {
        const val READY_MS = 2_000L
    }
}

class AccountData {
    val exports = mutableListOf<AccountExport>()
    /** Days between asking for deletion and the deletion. */
    var graceDays = 30
    /** Users who must reset their password (on the Momentum ID website) before anything else. */
    val resetRequired = HashSet<String>()

    fun load(seed: JSONObject, state: StandInState) {
        exports.clear()
        resetRequired.clear()
        graceDays = 30
    }
}

private fun StandInState.exportJson(job: AccountExport): JSONObject {
    val ready = now() >= job.readyAt
    return JSONObject().put("id", job.id).put("status", if (ready) "complete" else "pending")
        .put("createdAt", job.createdAt).put("expiresAt", job.expiresAt)
        .put("download", if (ready) "/api/v2/account/exports/${job.id}/download" else JSONObject.NULL)
}

/** The zip of what the stand-in keeps about [user]: the profile and their posts. */
private fun StandInState.zipOf(user: User): ByteArray {
    val profile = JSONObject().put("id", user.id).put("momentumId", user.momentumId).put("name", user.name)
        .put("username", user.username).put("bio", user.bio).put("private", user.private)
    val posts = JSONArray(social.posts.values.filter { it.author == user.id }.map {
        JSONObject().put("id", it.id).put("kind", it.kind).put("caption", it.caption).put("at", it.at)
    })
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        for ((name, json) in listOf("profile.json" to profile.toString(2), "posts.json" to posts.toString(2))) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(json.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

/** A fresh-auth proof from the body, spent here, or a 401 that names the credential. */
private fun StandInState.spendProof(call: Call, user: User) {
    if (!proofValid(call.body.optString("proof"), user.id, consume = true)) {
        throw Refusal(401, "That credential check has expired. Enter your password again.", "proof_invalid")
    }
}

fun Routes.accountArea(state: StandInState) {
    get("/api/v2/account") { call ->
        val user = call.user()
        Reply.json(
            JSONObject()
                .put("capabilities", JSONObject().put("lifecycle", true).put("deleteGraceDays", state.account.graceDays))
                .put("lifecycle", JSONObject().put("state", user.lifecycle).put("deleteAfter", user.deleteAfter))
                .put("groupsNeedingAdminTransfer", JSONArray()),
        )
    }

    // Deleting switches the account off now and ends every session; it can be cancelled until deleteAfter.
    post("/api/v2/account/lifecycle") { call ->
        val user = call.user()
        if (call.body.optString("action") != "delete") throw Refusal(400, "Only \"delete\" is supported here.", "bad_request")
        state.spendProof(call, user)
        user.lifecycle = "deletion_pending"
        user.deleteAfter = state.now() + state.account.graceDays * StandInState.DAY
        state.endSessions(user.id)
        Reply.json(JSONObject().put("status", user.lifecycle).put("deleteAfter", user.deleteAfter))
    }

    // Up to 3 exports a day.
    post("/api/v2/account/exports") { call ->
        val user = call.user()
        state.spendProof(call, user)
        val mine = state.account.exports.filter { it.userId == user.id }
        if (mine.any { state.now() < it.readyAt }) throw Refusal(409, "Your data is already being prepared.", "export_running")
        if (mine.count { it.createdAt > state.now() - StandInState.DAY } >= 3) throw Refusal(429, "You can ask for your data 3 times a day.", "rate_limited")
        val job = AccountExport(StandInState.newId(), user.id, state.now(), state.zipOf(user))
        state.account.exports += job
        Reply.json(JSONObject().put("job", state.exportJson(job)))
    }

    get("/api/v2/account/exports/current") { call ->
        val user = call.user()
        val job = state.account.exports.lastOrNull { it.userId == user.id && it.expiresAt > state.now() }
        Reply.json(JSONObject().put("job", job?.let { state.exportJson(it) } ?: JSONObject.NULL))
    }

    get("/api/v2/account/exports/([A-Za-z0-9_-]{1,100})/download") { call ->
        val user = call.user()
        val job = state.account.exports.firstOrNull { it.id == call.param(1) && it.userId == user.id }
            ?: throw Refusal(404, "No such export.", "not_found")
        if (state.now() < job.readyAt) throw Refusal(409, "Your data isn't ready yet.", "not_ready")
        if (state.now() >= job.expiresAt) throw Refusal(410, "This download has expired. Ask again.", "expired")
        Reply.bytes(job.zip, "application/zip")
    }
}
