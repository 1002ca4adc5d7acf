// Test stand-in for the Core backend (not the real service): health, sign-in and session.
package app.momentum.stubs

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

// The order of the P-256 (secp256r1) group: a key with any other order is on another curve.
private val P256_ORDER = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)

/** The `/api/me` shape: user, identity, age group and minor lock. */
fun meJson(user: User): JSONObject = JSONObject()
    .put("user", JSONObject().put("id", user.id).put("name", user.name).put("number", user.number))
    .put("identity", JSONObject().put("userId", user.id).put("activeId", user.momentumId).put("edition", user.edition))
    .put("ageGroup", user.ageGroup)
    .put("minorLock", user.minorLock)

/** GET /api/health, password and fingerprint sign-in, /api/me, logout, re-auth and deletion cancel. */
fun Routes.authArea(state: StandInState) {
    fun tooMany(key: String) {
        if (state.limited(key)) throw Refusal(429, "Too many attempts. Wait up to 15 minutes, then try again.", "rate_limited")
    }

    // A user whose deletion is pending can't sign in until the deletion is cancelled.
    fun mayUse(user: User) {
        if (user.lifecycle == "deletion_pending") throw Refusal(
            403, "This account is scheduled for deletion. Cancel the deletion to use it again.", "deletion_pending",
        )
    }

    // The Momentum ID + password pair, or a 401 that counts toward the limit on [purpose].
    fun checkPassword(call: Call, purpose: String): User {
        val identifier = call.text("identifier").trim().uppercase()
        val password = call.text("password", blankOk = true)
        val key = "$purpose:$identifier"
        tooMany(key)
        val user = state.userByMomentumId(identifier)?.takeIf { it.password == password }
        if (user == null) {
            state.failed(key)
            throw Refusal(401, "That Momentum ID and password don't match.", "invalid_credentials")
        }
        state.succeeded(key)
        return user
    }

    fun signedIn(call: Call, user: User, deviceId: String?): Reply {
        val session = state.openSession(
            user, deviceId,
            appInterface = call.body.optString("interface", "spaces"),
            deviceLabel = call.body.optString("device", "").take(80),
        )
        return Reply.json(meJson(user).put("token", session.token))
    }

    get("/api/health") {
        val capabilities = JSONObject()
        state.capabilities.forEach { (name, on) -> capabilities.put(name, on) }
        Reply.json(
            JSONObject().put("ok", true).put("schema", 2).put("ecosystem", true)
                .put("capabilities", capabilities).put("time", state.now()),
        )
    }

    post("/api/v2/auth/login") { call ->
        val user = checkPassword(call, "login")
        mayUse(user)
        signedIn(call, user, deviceId = null)
    }

    get("/api/me") { call -> Reply.json(meJson(call.user())) }

    post("/api/logout") { call ->
        state.sessions.remove(call.session().token)
        Reply.json()
    }

    // Fingerprint sign-in: enrol a P-256 public key while signed in.
    post("/api/v2/devices") { call ->
        val user = call.user()
        val name = call.text("name").filterNot { it.isISOControl() }.replace(Regex("\\s+"), " ").trim().take(60)
        if (name.isEmpty()) throw Refusal(400, "Give this device a name.", "bad_request")
        val key = try {
            val der = Base64.getUrlDecoder().decode(call.text("publicKey").trimEnd('='))
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)) as ECPublicKey
        } catch (_: Exception) {
            null
        }
        if (key == null || key.params.order != P256_ORDER) {
            throw Refusal(400, "The public key must be an EC P-256 key (X.509, base64url).", "bad_key")
        }
        val device = DeviceKey(StandInState.newId(), user.id, name, key, state.now(), 0L)
        state.devices[device.id] = device
        state.event(user.id, "device-added", "Fingerprint sign-in was turned on for $name.")
        Reply.json(JSONObject().put("deviceId", device.id).put("name", name).put("created", device.createdAt))
    }

    post("/api/v2/auth/device/challenge") { call ->
        val deviceId = call.text("deviceId")
        val device = state.devices[deviceId]
            ?: throw Refusal(404, "This device isn't registered for fingerprint sign-in.", "device_unknown")
        tooMany("device:${device.id}")
        state.challenges.values.removeAll { it.expiresAt <= state.now() }
        val challenge = Challenge(StandInState.newId(), device.id, StandInState.randomToken(), state.now() + StandInState.CHALLENGE_MS)
        state.challenges[challenge.id] = challenge
        Reply.json(JSONObject().put("challengeId", challenge.id).put("challenge", challenge.challenge).put("expiresAt", challenge.expiresAt))
    }

    post("/api/v2/auth/device/login") { call ->
        val deviceId = call.text("deviceId")
        val challengeId = call.text("challengeId")
        val signature = call.text("signature")
        val device = state.devices[deviceId]
            ?: throw Refusal(404, "This device isn't registered for fingerprint sign-in.", "device_unknown")
        tooMany("device:${device.id}")
        // Single use: the challenge is gone whatever this attempt's outcome.
        val challenge = state.challenges.remove(challengeId)
        if (challenge == null || challenge.deviceId != device.id || challenge.expiresAt <= state.now()) {
            throw Refusal(401, "That sign-in request has expired. Try again.", "challenge_expired")
        }
        val text = "momentum-device-login-v1\n${challenge.id}\n${challenge.challenge}\n${device.id}"
        val valid = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(device.publicKey)
                update(text.toByteArray(Charsets.UTF_8))
                verify(Base64.getUrlDecoder().decode(signature.trimEnd('=')))
            }
        } catch (_: Exception) {
            false
        }
        if (!valid) {
            state.failed("device:${device.id}")
            throw Refusal(401, "The signature doesn't match this device's key.", "device_signature_invalid")
        }
        state.succeeded("device:${device.id}")
        val user = state.users.getValue(device.userId)
        mayUse(user)
        device.lastUsed = state.now()
        signedIn(call, user, device.id)
    }

    // Fresh-auth proof for destructive actions. A wrong password is a 401 that names the
    // credential, so the app doesn't read it as a dead session.
    post("/api/v2/account/reauth") { call ->
        val user = call.user()
        val password = call.text("password", blankOk = true)
        val key = "reauth:${user.id}"
        tooMany(key)
        if (password != user.password) {
            state.failed(key)
            throw Refusal(401, "Those credentials don't match. Check your password and try again.", "invalid_credential")
        }
        state.succeeded(key)
        val proof = state.issueProof(user.id, "reauth")
        Reply.json(JSONObject().put("proof", proof.value).put("expiresAt", proof.expiresAt))
    }

    // Cancelling a pending deletion while signed out: a password check gives a restore proof…
    post("/api/v2/account/restricted-auth") { call ->
        val user = checkPassword(call, "restricted")
        if (user.lifecycle != "deletion_pending") throw Refusal(409, "This account isn't waiting to be deleted.", "not_pending")
        if (user.deleteAfter <= state.now()) throw Refusal(403, "The time to cancel this deletion is over.", "grace_over")
        val proof = state.issueProof(user.id, "restore")
        Reply.json(
            JSONObject().put("status", user.lifecycle).put("proof", proof.value).put("deleteAfter", user.deleteAfter),
        )
    }

    // …that this call spends to restore the account.
    post("/api/v2/account/lifecycle/restore") { call ->
        if (call.body.optString("action") != "cancel") throw Refusal(400, "Only \"cancel\" is supported here.", "bad_request")
        val value = call.text("proof")
        val proof = state.proofs[value]
        if (proof == null || !state.proofValid(value, null, "restore", consume = true)) {
            throw Refusal(401, "That confirmation has expired. Enter your password again.", "proof_invalid")
        }
        val user = state.users.getValue(proof.userId)
        if (user.lifecycle != "deletion_pending") throw Refusal(409, "This account isn't waiting to be deleted.", "not_pending")
        if (user.deleteAfter <= state.now()) throw Refusal(403, "The time to cancel this deletion is over.", "grace_over")
        user.lifecycle = "active"
        user.deleteAfter = 0L
        state.event(user.id, "restored", "The deletion of this account was cancelled.")
        Reply.json(JSONObject().put("status", user.lifecycle))
    }
}
