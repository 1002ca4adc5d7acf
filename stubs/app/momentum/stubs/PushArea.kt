// Test stand-in for the Core backend (not the real service): push registrations, probes, acks and campus notices.
package app.momentum.stubs

import org.json.JSONObject
import java.util.UUID

/** One phone's push registration: its installation, the session binding and the FCM token. */
class PushDevice(val installation: String, val userId: String, val binding: String, val token: String, val projectId: String, var ready: Boolean = false)

/** A campus notice a push hint points at (`notice:{id}`). */
class PushNotice(val id: String, val userId: String, val orgName: String, val title: String)

/** Push: Firebase can't deliver here, so a test hands the app the data message [message] builds. */
class PushData {
    val devices = mutableListOf<PushDevice>()
    val probes = HashMap<String, String>()
    val acks = mutableListOf<Pair<String, String>>()
    val notices = LinkedHashMap<String, PushNotice>()

    fun load(seed: JSONObject, state: StandInState) {
        listOf(devices, acks).forEach { it.clear() }
        probes.clear()
        notices.clear()
    }

    /** The binding of a session on Core at [origin]: a name-based UUID of the origin and the session. */
    fun binding(origin: String, token: String): String =
        UUID.nameUUIDFromBytes("$origin\n$token".toByteArray(Charsets.UTF_8)).toString()

    /** A college posts a notice to [userId] (what a campus admin does on the website). */
    fun notice(userId: String, orgName: String, title: String) =
        PushNotice(StandInState.newId(), userId, orgName, title).also { notices[it.id] = it }

    /** The data message the relay sends to [session]'s phone; a probe is remembered until acknowledged. */
    fun message(state: StandInState, origin: String, session: Session, kind: String, event: String? = null): Map<String, String> {
        val data = mutableMapOf("binding" to binding(origin, session.token), "expires" to (state.now() + 60_000).toString(), "kind" to kind)
        if (event != null) data["event"] = event
        if (kind == "probe") data["probe"] = StandInState.newId().also { probes[it] = session.userId }
        return data
    }
}

/** Registering and dropping a phone, answering a probe, and the notice a hint points at. */
fun Routes.pushArea(state: StandInState) {
    fun origin(call: Call) = "http://" + call.header("Host")

    post("/api/push/device") { call ->
        val session = call.session()
        val installation = call.text("installation")
        if (call.body.optBoolean("remove")) {
            state.push.devices.removeAll { it.installation == installation && it.userId == session.userId }
            return@post Reply.json(JSONObject().put("ready", false))
        }
        val binding = call.text("binding")
        if (binding != state.push.binding(origin(call), session.token)) throw Refusal(409, "This binding isn't this session's.", "binding")
        state.push.devices.removeAll { it.installation == installation }
        val device = PushDevice(installation, session.userId, binding, call.text("token"), call.text("projectId", blankOk = true))
        state.push.devices += device
        Reply.json(JSONObject().put("ready", device.ready))
    }

    post("/api/push/ack") { call ->
        val session = call.session()
        val probe = call.text("probe")
        if (state.push.probes[probe] != session.userId) throw Refusal(404, "This probe isn't known.", "not_found")
        if (call.text("binding") != state.push.binding(origin(call), session.token)) throw Refusal(409, "This binding isn't this session's.", "binding")
        state.push.probes.remove(probe)
        state.push.acks += call.text("installation") to probe
        state.push.devices.filter { it.installation == call.text("installation") }.forEach { it.ready = true }
        Reply.json()
    }

    get("/api/push/notice/([0-9a-f-]{36})") { call ->
        val me = call.user()
        val notice = state.push.notices[call.param(1)]?.takeIf { it.userId == me.id }
            ?: throw Refusal(404, "This notice isn't available.", "not_found")
        Reply.json(JSONObject().put("orgName", notice.orgName).put("title", notice.title))
    }
}
