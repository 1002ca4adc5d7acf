package app.momentum.account

import org.json.JSONObject

/**
 * HTTP calls for the account Security screen. Every call carries the session token;
 * the approve call also carries a signature produced by the caller.
 */
class SecurityClient(
    private val core: CoreClient,
    private val token: () -> String?,
) {
    /**
     * Throws CoreError(401) before any request is sent when there is no session token.
     */
    private fun bearer(): String =
        token() ?: throw CoreError(401, "You're signed out.")

    /**
     * The key is sent base64url-encoded. A response without deviceId throws rather than returning
     * an empty ID.
     */
    suspend fun register(name: String, publicKey: ByteArray): String {
        return core.post(
            "/api/v2/devices", JSONObject()
                .put("name", name)
                .put("publicKey", KeysStayHome.b64url(publicKey)), bearer()
        ).getString("deviceId")
    }

    suspend fun overview(): SecurityOverview =
        SecurityOverview.from(core.get("/api/v2/account/security", bearer()))

    /**
     * Re-auth before a destructive account action. Returns a proof that the remove calls carry.
     */
    suspend fun reauth(password: String): String {
        val json = core.post("/api/v2/account/reauth", JSONObject().put("password", password), bearer())
        return json.getString("proof")
    }

    suspend fun removeDevice(id: String, proof: String) {
        core.post("/api/v2/devices/${path(id)}/remove", JSONObject().put("proof", proof), bearer())
    }

    suspend fun removePasskey(id: String, proof: String) {
        core.post("/api/v2/passkeys/${path(id)}/remove", JSONObject().put("proof", proof), bearer())
    }

    /** Looks up a pending sign-in request by its code, to show facts before it's decided. */
    suspend fun look(code: String): QrRequest =
        QrRequest.from(code, core.post("/api/v2/auth/qr/look", JSONObject().put("code", code), bearer()))

    /** Approves a pending sign-in request with the device's signature. */
    suspend fun approve(code: String, deviceId: String, choice: Int, signature: ByteArray) {
        core.post(
            "/api/v2/auth/qr/approve", JSONObject()
                .put("code", code)
                .put("deviceId", deviceId)
                .put("choice", choice)
                .put("signature", KeysStayHome.b64url(signature)), bearer()
        )
    }

    suspend fun deny(code: String) {
        core.post("/api/v2/auth/qr/deny", JSONObject().put("code", code), bearer())
    }

    /**
     * Every ID is checked before it goes into a URL path: 1 to 80 letters, digits, '_' or '-'.
     * Anything else, such as a slash, throws IllegalArgumentException and no request is made.
     */
    private fun path(id: String): String =
        id.also { require(Regex("[A-Za-z0-9_-]{1,80}").matches(it)) { "Unexpected ID." } }
}
