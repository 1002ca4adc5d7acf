package app.momentum.account

import java.net.URLEncoder

import org.json.JSONObject

/** A profile as a card shows it: no roles, no contacts, no account details. */
data class Person(
    val id: String,
    val name: String,
    val username: String?,
    val following: Boolean,
    val requested: Boolean,
    val photoVersion: String? = null,
    /** Why this person turned up. Null otherwise. */
    val reason: String? = null,
    val `private`: Boolean = false,
) {
    /** A profile with no photo set has no photo to load. */
    val photoPath: String?
        get() = photoVersion?.let { "/api/v2/profiles/$id/photo?v=${URLEncoder.encode(it, "UTF-8")}" }

    companion object {
        // A profile id is a uuid, and it becomes part of a request path, so a
        // value that is not one is dropped rather than trusted.
        private val ID = Regex("[0-9a-f-]{36}")

        /** Read one card. Null when there is no profile id to navigate to. */
        fun card(j: JSONObject): Person? {
            // optString gives "" for a missing key, which fails the match.
            val id = j.optString("profileId")
            if (!ID.matches(id)) return null
            // photoVersion is kept only when "photo" is also set. It must be 1 to 80 of the listed
            // characters.
            return Person(
                id = id,
                name = j.str("name") ?: "Momentum member",
                username = j.str("username"),
                following = false,
                requested = false,
                // A version that is not a plain name never joins the photo URL.
                photoVersion = j.str("photo")
                    ?.let { j.str("photoVersion") }
                    ?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,80}")) },
                reason = j.str("reason"),
                `private` = j.optBoolean("private"),
            )
        }

        /**
         * optString returns the text "null" for a JSON null. The isNull check keeps that, and
         * blank text, out, so the name default applies.
         */
        private fun JSONObject.str(k: String): String? =
            optString(k).takeIf { !isNull(k) && it.isNotBlank() }
    }
}
