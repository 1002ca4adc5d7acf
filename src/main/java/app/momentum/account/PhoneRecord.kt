/*
 * Builds an immutable device record from one JSON object through the companion factory.
 */
package app.momentum.account

import org.json.JSONObject

data class PhoneRecord(
    val deviceId: String,
    val name: String,
    val android: String,
    val edition: String,
    val versionName: String,
    val versionCode: Long,
    val source: InstallSource,
    val firstSeenAt: Long,
    val lastSeenAt: Long,
    val signedIn: Boolean,
    val current: Boolean
) {
    companion object {
        /**
         * A missing required key makes getString or getLong throw JSONException. If signedIn or
         * current is absent, it becomes false. If installSource is absent, fromWire receives an
         * empty string.
         */
        fun from(j: JSONObject) = PhoneRecord(
            deviceId = j.getString("deviceId"),
            name = j.getString("name"),
            android = j.getString("android"),
            edition = j.getString("edition"),
            versionName = j.getString("versionName"),
            versionCode = j.getLong("versionCode"),
            source = InstallSource.fromWire(j.optString("installSource")),
            firstSeenAt = j.getLong("firstSeenAt"),
            lastSeenAt = j.getLong("lastSeenAt"),
            signedIn = j.optBoolean("signedIn"),
            current = j.optBoolean("current")
        )
    }
}
