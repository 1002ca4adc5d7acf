package app.momentum.account

import java.io.File
import org.json.JSONObject

/**
 * Client for the app's device endpoints and the update endpoints, sent over
 * the shared [CoreClient] transport.
 */
class PhonesClient(
    private val core: CoreClient,
    /** The current access token, or null when signed out. */
    private val token: () -> String?,
) {
    /**
     * The token is read on every call, so a sign-out between calls fails fast with 401 before any
     * request is sent.
     */
    private fun requireToken(): String = token()
        ?: throw CoreError(401, "You're signed out.")

    /**
     * `POST /app/devices/register` — registers this phone and returns its
     * record.
     */
    suspend fun register(info: PhoneInfo, secret: String): PhoneRecord {
        val result = core.post(
            "/api/v2/app/devices/register",
            info.toJson(secret),
            requireToken(),
        )
        return PhoneRecord.from(result.getJSONObject("device"))
    }

    /**
     * `GET /app/devices` — the account's registered phones.
     */
    suspend fun list(): List<PhoneRecord> {
        val result = core.get("/api/v2/app/devices", requireToken())
        val arr = result.getJSONArray("items")
        return (0 until arr.length()).map { PhoneRecord.from(arr.getJSONObject(it)) }
    }

    /**
     * `DELETE /app/devices/:deviceId` — removes a phone, sending [proof] when
     * one is given. Returns whether the server reports the phone as signed out.
     */
    suspend fun remove(deviceId: String, proof: String?): Boolean {
        require(DeviceIds.valid(deviceId))
        val body = JSONObject().apply {
            // With no proof the body is an empty object, not omitted.
            if (proof != null) put("proof", proof)
        }
        val result = core.delete("/api/v2/app/devices/$deviceId", body, requireToken())
        // A missing "signedOut" field reads as false.
        return result.optBoolean("signedOut")
    }

    /**
     * `GET /app/update` — asks whether an update is offered and returns the
     * raw response JSON. Languages other than "te" and "hi" fall back to "en".
     */
    suspend fun check(
        deviceId: String,
        edition: String,
        versionCode: Long,
        source: InstallSource,
        lang: String = "en",
    ): JSONObject {
        // Both values are checked before going into the URL; a bad one throws
        // IllegalArgumentException and nothing is sent.
        require(DeviceIds.valid(deviceId) && edition in setOf("spaces", "next"))
        // Only allow-listed values reach the query string; "fr" becomes "en".
        val safeLang = if (lang in setOf("te", "hi")) lang else "en"
        return core.get(
            "/api/v2/app/update?deviceId=$deviceId&edition=$edition&versionCode=$versionCode" +
                "&installSource=${source.wire}&lang=$safeLang",
            requireToken(),
        )
    }

    /**
     * `POST /app/update/report` — reports an update [state] for one
     * [releaseId]. [reason] is only sent for "failed" and is cut to 200
     * characters. A failed request is swallowed.
     */
    suspend fun report(deviceId: String, releaseId: String, state: String, reason: String? = null) {
        require(DeviceIds.valid(deviceId) && state in setOf("notified", "downloading", "downloaded", "installing", "installed", "failed"))
        val body = JSONObject().put("deviceId", deviceId).put("releaseId", releaseId).put("state", state).also { b ->
            if (state == "failed" && !reason.isNullOrBlank()) b.put("reason", reason.take(200))
        }
        // Any failure is swallowed, including the signed-out error from requireToken(), because
        // the token is read inside the runCatching block.
        runCatching { core.post("/api/v2/app/update/report", body, requireToken()) }
    }

    /**
     * Downloads an offered update to [dest], reporting progress through
     * [progress].
     */
    suspend fun download(
        offer: UpdateOffer,
        dest: File,
        progress: (Long) -> Unit,
    ): Pair<String, Long> = core.download(
        offer.download,
        requireToken(),
        dest,
        offer.bytes,
        progress,
    )
}
