// Test stand-in for the Core backend (not the real service): the phones with the app (register, list, remove) and release downloads.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** One copy of the app on a phone, as it registered; [token] is the session it last registered with. */
class AppDevice(
    val deviceId: String,
    val userId: String,
    val secret: String,
    var name: String,
    var android: String,
    var sdk: Int,
    var edition: String,
    var versionName: String,
    var versionCode: Long,
    var installSource: String,
    val firstSeenAt: Long,
    var lastSeenAt: Long,
    var token: String?,
)

class AppData {
    val devices = LinkedHashMap<String, AppDevice>()

    fun load(seed: JSONObject, state: StandInState) {
        devices.clear()
    }

    companion object {
        val DEVICE_ID = Regex("DEV-[23456789ABCDEFGHJKMNPQRSTUVWXYZ]{4}-[23456789ABCDEFGHJKMNPQRSTUVWXYZ]{4}")
        val SOURCES = setOf("play", "store", "sideload", "adb", "momentum", "unknown")
    }
}

private fun StandInState.appDeviceJson(d: AppDevice, session: Session): JSONObject = JSONObject()
    .put("deviceId", d.deviceId).put("name", d.name).put("android", d.android).put("edition", d.edition)
    .put("versionName", d.versionName).put("versionCode", d.versionCode).put("installSource", d.installSource)
    .put("firstSeenAt", d.firstSeenAt).put("lastSeenAt", d.lastSeenAt)
    .put("signedIn", d.token != null && d.token in sessions).put("current", d.token == session.token)

fun Routes.appArea(state: StandInState) {
    // A device id belongs to the copy of the app that first registered it (its secret); another copy gets a 409.
    post("/api/v2/app/devices/register") { call ->
        val session = call.session()
        val deviceId = call.text("deviceId")
        if (!AppData.DEVICE_ID.matches(deviceId)) throw Refusal(400, "That device ID isn't valid.", "bad_request")
        val secret = call.text("deviceSecret")
        val edition = call.text("edition").takeIf { it in setOf("spaces", "next") } ?: throw Refusal(400, "Unknown edition.", "bad_request")
        val source = call.text("installSource").takeIf { it in AppData.SOURCES } ?: throw Refusal(400, "Unknown install source.", "bad_request")
        val known = state.app.devices[deviceId]
        if (known != null && (known.secret != secret || known.userId != session.userId)) {
            throw Refusal(409, "This device ID is already in use.", "device_in_use")
        }
        val device = known ?: AppDevice(deviceId, session.userId, secret, "", "", 0, edition, "", 0, source, state.now(), state.now(), null)
            .also { state.app.devices[deviceId] = it }
        device.name = call.text("name").take(80)
        device.android = call.text("android").take(20)
        device.sdk = call.body.optInt("sdk")
        device.edition = edition
        device.versionName = call.text("versionName").take(40)
        device.versionCode = call.body.optLong("versionCode")
        device.installSource = source
        device.lastSeenAt = state.now()
        device.token = session.token
        Reply.json(JSONObject().put("device", state.appDeviceJson(device, session)))
    }

    get("/api/v2/app/devices") { call ->
        val session = call.session()
        val mine = state.app.devices.values.filter { it.userId == session.userId }.sortedByDescending { it.lastSeenAt }
        Reply.json(JSONObject().put("items", JSONArray(mine.map { state.appDeviceJson(it, session) })))
    }

    // Removing a phone that is still signed in takes a fresh-auth proof and ends its session.
    delete("/api/v2/app/devices/(DEV-[A-Z0-9]{4}-[A-Z0-9]{4})") { call ->
        val session = call.session()
        val device = state.app.devices[call.param(1)]?.takeIf { it.userId == session.userId }
            ?: throw Refusal(404, "No such phone.", "not_found")
        val signedIn = device.token != null && device.token in state.sessions
        if (signedIn && device.token != session.token &&
            !state.proofValid(call.body.optString("proof"), session.userId, consume = true)
        ) throw Refusal(401, "That credential check has expired. Enter your password again.", "proof_invalid")
        state.app.devices.remove(device.deviceId)
        device.token?.let { state.sessions.remove(it) }
        Reply.json(JSONObject().put("signedOut", signedIn))
    }

    // A published release's APK (UpdatesArea), for a phone registered to this account.
    get("/api/v2/app/releases/([0-9a-f-]{36})/apk") { call ->
        val session = call.session()
        state.app.devices[call.query["deviceId"] ?: ""]?.takeIf { it.userId == session.userId }
            ?: throw Refusal(404, "This phone isn't registered.", "device_unknown")
        val release = state.updates.releases.firstOrNull { it.id == call.param(1) } ?: throw Refusal(404, "No such release.", "not_found")
        Reply.bytes(release.apk, "application/vnd.android.package-archive")
    }
}
