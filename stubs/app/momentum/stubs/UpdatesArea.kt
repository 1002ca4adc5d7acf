// Test stand-in for the Core backend (not the real service): app releases, the update check and its reports.
package app.momentum.stubs

import org.json.JSONObject
import java.security.MessageDigest

/** A published build of an edition; [apk] is what its download serves. */
class Release(val id: String, val edition: String, val versionCode: Long, val versionName: String, val notes: String, val required: Boolean, val apk: ByteArray)

/** One update state a phone reported for a release. */
class UpdateReport(val userId: String, val deviceId: String, val releaseId: String, val state: String)

/** Releases come from Momentum's release console (a test publishes them); phones check and report. */
class UpdatesData {
    val releases = mutableListOf<Release>()
    val reports = mutableListOf<UpdateReport>()

    fun load(seed: JSONObject, state: StandInState) {
        releases.clear()
        reports.clear()
    }

    /** Publishes a build of [edition] (what the release console does). */
    fun publish(edition: String, versionCode: Long, versionName: String, notes: String = "", required: Boolean = false) =
        Release(StandInState.newId(), edition, versionCode, versionName, notes, required, "apk $edition $versionCode".toByteArray())
            .also { releases += it }
}

/** The newest release of the phone's edition above its version, unless a store updates it; and the phone's reports. */
fun Routes.updatesArea(state: StandInState) {
    get("/api/v2/app/update") { call ->
        call.session()
        val deviceId = call.query["deviceId"] ?: throw Refusal(400, "The request is missing \"deviceId\".", "bad_request")
        val code = call.query["versionCode"]?.toLongOrNull() ?: throw Refusal(400, "The request is missing \"versionCode\".", "bad_request")
        if (call.query["installSource"] in setOf("play", "store")) return@get Reply.json(JSONObject().put("channel", "store"))
        val release = state.updates.releases.filter { it.edition == call.query["edition"] && it.versionCode > code }.maxByOrNull { it.versionCode }
            ?: return@get Reply.json(JSONObject().put("channel", "momentum"))
        val sha = MessageDigest.getInstance("SHA-256").digest(release.apk).joinToString("") { "%02x".format(it) }
        Reply.json(
            JSONObject().put("channel", "momentum").put(
                "update",
                JSONObject().put("releaseId", release.id).put("edition", release.edition).put("versionCode", release.versionCode)
                    .put("versionName", release.versionName).put("bytes", release.apk.size).put("sha256", sha).put("notes", release.notes)
                    .put("download", "/api/v2/app/releases/${release.id}/apk?deviceId=$deviceId").put("required", release.required),
            ),
        )
    }

    post("/api/v2/app/update/report") { call ->
        val me = call.user()
        val release = state.updates.releases.firstOrNull { it.id == call.text("releaseId") }
            ?: throw Refusal(404, "This release isn't known.", "not_found")
        val status = call.text("state")
        if (status !in setOf("notified", "downloading", "downloaded", "installing", "installed", "failed")) throw Refusal(400, "Unknown state.", "bad_request")
        state.updates.reports += UpdateReport(me.id, call.text("deviceId"), release.id, status)
        Reply.json()
    }
}
