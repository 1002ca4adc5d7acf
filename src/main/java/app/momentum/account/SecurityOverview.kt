/*
 * Turns the account-security JSON body into the device, passkey and event lists the screen shows.
 * from reads each of the three arrays through objects and converts every time field through time,
 * so all parsing is tolerant except for the IDs.
 */
package app.momentum.account

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the Security screen renders, in one read. Times are epoch millis; missing or
 * unparseable ones are 0. Empty lists are normal.
 */
data class SecurityOverview(
    val devices: List<TrustedDevice>,
    val passkeys: List<WebsitePasskey>,
    val events: List<SecurityEvent>,
) {
    companion object {
        /** Parses an ISO-8601 or epoch-millis field; 0 when missing/unparseable. */
        fun time(o: JSONObject, key: String): Long {
            val raw = o.opt(key) ?: return 0L
            // A number is taken as epoch millis. A digit string such as "1500" also becomes 1500.
            // Other strings are tried as ISO-8601 instants, and anything unparseable, including an
            // explicit JSON null, gives 0.
            return when (raw) {
                is Number -> raw.toLong()
                is String -> raw.toLongOrNull()
                    ?: runCatching { Instant.parse(raw).toEpochMilli() }.getOrDefault(0L)
                else -> 0L
            }
        }

        /**
         * Entries that aren't JSON objects make optJSONObject return null and are dropped, so they
         * never fail the parse.
         */
        private fun JSONArray.objects(): List<JSONObject> {
            val out = mutableListOf<JSONObject>()
            for (i in 0 until length()) optJSONObject(i)?.let(out::add)
            return out
        }

        fun from(body: JSONObject): SecurityOverview {
            // getString throws when a device or passkey lacks an id, failing the whole overview.
            // Events use optString, so their missing fields become empty strings instead.
            val devices = (body.optJSONArray("devices")?.objects().orEmpty()).map {
                TrustedDevice(
                    id = it.getString("id"),
                    name = it.optString("name").ifBlank { "Phone" },
                    created = time(it, "created"),
                    lastUsed = time(it, "lastUsed"),
                    current = it.optBoolean("current"),
                )
            }
            val passkeys = (body.optJSONArray("passkeys")?.objects().orEmpty()).map {
                WebsitePasskey(
                    id = it.getString("id"),
                    name = it.optString("name").ifBlank { "Passkey" },
                    created = time(it, "created"),
                    lastUsed = time(it, "lastUsed"),
                    site = it.optString("site"),
                )
            }
            val events = (body.optJSONArray("events")?.objects().orEmpty()).map {
                SecurityEvent(
                    id = it.optString("id"),
                    kind = it.optString("kind"),
                    text = it.optString("text"),
                    at = time(it, "at"),
                )
            }
            return SecurityOverview(devices, passkeys, events)
        }
    }
}
