// Test stand-in for the Core backend (not the real service): the account's sign-ins overview, removing keys and passkeys, approving website sign-ins.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/** A website passkey; the app only lists and removes them, so they come from the seed or a test. */
class Passkey(val id: String, val userId: String, val name: String, val site: String, val created: Long, var lastUsed: Long)

/** A website's request to sign in with this account, approved on the phone by the number the website shows. */
class QrRequest(
    val id: String, val code: String, val product: String, val site: String, val browser: String,
    val choices: List<Int>, val number: Int, val expiresAt: Long,
) {
    /** pending, approved, refused or denied. */
    var status = "pending"
    var userId: String? = null
}

class SecurityData {
    val passkeys = mutableListOf<Passkey>()
    val qr = LinkedHashMap<String, QrRequest>()
    /** userId → the device labels it has signed in from. */
    private val seenOn = HashMap<String, MutableSet<String>>()

    /** Seed: `passkeys: [{user (user id), name, site, daysAgo}]`. */
    fun load(seed: JSONObject, state: StandInState) {
        passkeys.clear()
        seenOn.clear()
        qr.clear()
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

/** GET /api/v2/account/security: the user's fingerprint devices, passkeys and events, newest first; removing one. */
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

    // Removing a fingerprint key or a passkey takes a fresh-auth proof; a removed key can't sign in again.
    post("/api/v2/(devices|passkeys)/([A-Za-z0-9_-]{1,80})/remove") { call ->
        val user = call.user()
        if (!state.proofValid(call.body.optString("proof"), user.id, consume = true)) {
            throw Refusal(401, "That credential check has expired. Enter your password again.", "proof_invalid")
        }
        val id = call.param(2)
        if (call.param(1) == "devices") {
            val device = state.devices[id]?.takeIf { it.userId == user.id } ?: throw Refusal(404, "No such device.", "not_found")
            state.devices.remove(device.id)
            state.event(user.id, "device-removed", "Fingerprint sign-in was turned off for ${device.name}.")
        } else {
            val passkey = state.security.passkeys.firstOrNull { it.id == id && it.userId == user.id } ?: throw Refusal(404, "No such passkey.", "not_found")
            state.security.passkeys.remove(passkey)
            state.event(user.id, "passkey-removed", "The passkey ${passkey.name} was removed.")
        }
        Reply.json()
    }

    // What a website does (not the app): start a sign-in that a phone approves; it shows [number].
    post("/api/v2/auth/qr/start") { call ->
        val alphabet = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
        val random = java.security.SecureRandom()
        val code = String(CharArray(8) { alphabet[random.nextInt(alphabet.length)] })
        val choices = generateSequence { 10 + random.nextInt(90) }.distinct().take(3).toList()
        val request = QrRequest(
            StandInState.newId(), code, call.text("product"), call.text("name"), call.body.optString("browser"),
            choices, choices[random.nextInt(3)], state.now() + 120_000,
        )
        state.security.qr[code] = request
        Reply.json(JSONObject().put("code", code).put("number", request.number).put("expiresIn", 120))
    }

    fun pending(call: Call): QrRequest {
        call.session()
        val code = call.text("code").uppercase().replace("-", "")
        val request = state.security.qr[code] ?: throw Refusal(404, "That code isn't waiting.", "not_found")
        if (request.status != "pending" || request.expiresAt <= state.now()) throw Refusal(410, "That code isn't waiting any more.", "expired")
        return request
    }

    post("/api/v2/auth/qr/look") { call ->
        val r = pending(call)
        Reply.json(
            JSONObject().put("requestId", r.id).put("site", JSONObject().put("product", r.product).put("name", r.site))
                .put("choices", JSONArray(r.choices)).put("browser", r.browser).put("expiresIn", (r.expiresAt - state.now()) / 1000),
        )
    }

    // The phone signs the number it was shown with its fingerprint key; the wrong number refuses the request.
    post("/api/v2/auth/qr/approve") { call ->
        val r = pending(call)
        val session = call.session()
        val device = state.devices[call.text("deviceId")]?.takeIf { it.userId == session.userId }
            ?: throw Refusal(401, "This phone's sign-in key isn't on your account.", "device_unknown")
        val choice = call.body.optInt("choice", -1)
        val claim = "momentum-qr-v1\n${r.id}\n${r.product}\n${r.code}\n$choice"
        val good = runCatching {
            java.security.Signature.getInstance("SHA256withECDSA").run {
                initVerify(device.publicKey)
                update(claim.toByteArray(Charsets.UTF_8))
                verify(java.util.Base64.getUrlDecoder().decode(call.text("signature").trimEnd('=')))
            }
        }.getOrDefault(false)
        if (!good) throw Refusal(401, "The sign-in key's signature didn't check out.", "bad_signature")
        if (choice != r.number) { r.status = "refused"; throw Refusal(409, "That number didn't match.", "wrong_number") }
        r.status = "approved"
        r.userId = session.userId
        device.lastUsed = state.now()
        state.event(session.userId, "web-sign-in", "Signed in on ${r.site} with this phone.")
        Reply.json()
    }

    post("/api/v2/auth/qr/deny") { call ->
        pending(call).status = "denied"
        Reply.json()
    }
}
