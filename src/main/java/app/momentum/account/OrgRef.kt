package app.momentum.account

import org.json.JSONObject

/**
 * A reference to an organisation. Only ids of 36 hex digits or dashes are accepted;
 * a missing name or kind label falls back to "Organisation".
 */
data class OrgRef(
    val id: String,
    val name: String,
    val kind: String?,
    val kindLabel: String,
    val organizationId: String?,
    val official: Boolean,
    /** Logo as an allowed /api/v2/media path, or null. */
    val logo: String?,
    val following: Boolean,
    val canManage: Boolean,
) {
    companion object {
        /**
         * Lowercase only and matched against the whole string, so any mix of 36 hex digits and
         * dashes passes.
         */
        private val ID = Regex("""[0-9a-f-]{36}""")
        /**
         * Exactly one segment of 1 to 64 characters after the prefix; a query or further slash
         * fails the match.
         */
        private val MEDIA = Regex("""/api/v2/media/[A-Za-z0-9-]{1,64}""")

        fun from(j: JSONObject): OrgRef? {
            val id = j.optString("id")
            if (!ID.matches(id)) return null

            return OrgRef(
                id = id,
                name = j.optNonBlank("name") ?: "Organisation",
                kind = j.optNonBlank("kind"),
                kindLabel = j.optNonBlank("kindLabel") ?: "Organisation",
                organizationId = j.optNonBlank("organizationId"),
                official = j.optBoolean("official"),
                logo = j.optNonBlank("logo")?.takeIf { it.matches(MEDIA) },
                following = j.optBoolean("following"),
                canManage = j.optBoolean("canManage"),
            )
        }

        /**
         * Missing, JSON null and whitespace-only values all become null; without isNull a JSON
         * null would read as "null".
         */
        private fun JSONObject.optNonBlank(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
    }
}
