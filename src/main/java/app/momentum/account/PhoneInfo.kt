package app.momentum.account

import org.json.JSONObject
import java.util.Locale

data class PhoneInfo(
    val deviceId: String,
    val name: String,
    val android: String,
    val sdk: Int,
    val edition: String,
    val versionName: String,
    val versionCode: Long,
    val source: InstallSource,
    val installer: String?
) {
    /** All fields joined with '|'; a missing installer counts as an empty string. */
    val fingerprint: String
        get() = listOf(
            deviceId, name, android, sdk, edition,
            versionName, versionCode, source.wire, installer.orEmpty()
        ).joinToString("|")

    /**
     * The secret goes only into this JSON and not into fingerprint, so a new secret leaves the
     * fingerprint unchanged. A missing installer is written as an explicit JSON null, with the key
     * kept.
     */
    fun toJson(secret: String): JSONObject =
        JSONObject()
            .put("deviceId", deviceId)
            .put("deviceSecret", secret)
            .put("name", name)
            .put("android", android)
            .put("sdk", sdk)
            .put("edition", edition)
            .put("versionName", versionName)
            .put("versionCode", versionCode)
            .put("installSource", source.wire)
            .put("installer", installer ?: JSONObject.NULL)

    companion object {
        /**
         * Prefers the user-set device name; otherwise builds "Brand Model" (without repeating
         * the brand if the model already starts with it), falling back to "Android phone".
         */
        fun name(deviceName: String?, manufacturer: String, model: String): String {
            // An accepted user-set name returns early; a blank or rejected one falls through to
            // brand and model.
            KeysStayHome.deviceName(deviceName.orEmpty())?.let { return it }
            // Locale.ROOT keeps the capitalisation the same whatever the phone's locale.
            val brand = manufacturer.trim().replaceFirstChar { it.titlecase(Locale.ROOT) }
            val m = model.trim()
            // "samsung" + "Samsung Galaxy" gives "Samsung Galaxy"; "google" + "Pixel 7" gives
            // "Google Pixel 7".
            val combined = if (m.startsWith(brand, ignoreCase = true)) m else "$brand $m"
            return KeysStayHome.deviceName(combined) ?: "Android phone"
        }

        /** Replaces disallowed characters with '-', keeps at most 40 characters, "0" if empty. */
        fun versionName(raw: String?): String =
            raw.orEmpty()
                .replace(Regex("[^A-Za-z0-9._+-]"), "-")
                .take(40)
                .ifEmpty { "0" }
    }
}
