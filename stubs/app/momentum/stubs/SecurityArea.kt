// Test stand-in for the Core backend (not the real service): the account's sign-ins overview.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** A website passkey; the app only lists and removes them, so they come from the seed or a test. */
class Passkey(val id: String, val userId: String, val name: String, val site: String, val created: Long, var lastUsed: Long)

class SecurityData {
    val passkeys = mutableListOf<Passkey>()
    /** userId → the device labels it has signed in from. */
    private val seenOn = HashMap<String, MutableSet<String>>()

    /** Seed: `passkeys: [{user (user id), name, site, daysAgo}]`. */
    fun load(seed: JSONObject, state: StandInState) {
        passkeys.clear()
        seenOn.clear()
        val list = seed.optJSONArray("passkeys") ?: JSONArray()
        for (i in 0 until list.length()) {
            val p = list.getJSONObject(i)
            val at = state.now() - p.optLong("daysAgo") * StandInState.DAY
            passkeys += Passkey(StandInState.newId(), state.seedUser(p.getString("user")).id, p.getString("name"), p.optString("site"), at, at)
        }
    }

    /** A sign-in from a device label this user never signed in from is a new-device event. */
    fun signedIn(state: StandInState, session: Session) {
        if (session.deviceLabel.isBlank()) return
        if (seenOn.getOrPut(session.userId) { HashSet() }.add(session.deviceLabel)) {
            state.event(session.userId, "new-device", "New sign-in on ${session.deviceLabel}.")
        }
    }
}

/** GET /api/v2/account/security: the user's fingerprint devices, passkeys and events, newest first. */
fun Routes.securityArea(state: StandInState) {
    get("/api/v2/account/security") { call ->
        val session = call.session()
        val devices = state.devices.values.filter { it.userId == session.userId }.map { d ->
            JSONObject().put("id", d.id).put("name", d.name).put("created", d.createdAt).put("lastUsed", d.lastUsed)
                .put("current", d.id == session.deviceId)
        }
        val passkeys = state.security.passkeys.filter { it.userId == session.userId }.map { p ->
            JSONObject().put("id", p.id).put("name", p.name).put("created", p.created).put("lastUsed", p.lastUsed).put("site", p.site)
        }
        val events = state.events.filter { it.userId == session.userId }.sortedByDescending { it.at }.take(50).map { e ->
            JSONObject().put("id", e.id).put("kind", e.kind).put("text", e.text).put("at", e.at)
        }
        Reply.json(
            JSONObject().put("devices", JSONArray(devices)).put("passkeys", JSONArray(passkeys)).put("events", JSONArray(events)),
        )
    }
}
