/*
 * Turns the id-card response JSON into an immutable card value and derives display text from it.
 * The companion's from reads the card and verify objects and takes required fields with getString
 * and getJSONObject, which throw JSONException when a key is missing. It fills optional fields
 * with defaults and rejects an unexpected token or verify link through require. The computed
 * properties and the idLines and masked helpers keep no state and recompute on every access.
 */
package app.momentum.account

import org.json.JSONObject

/**
 * The Momentum ID Card, parsed from the `card` and `verify` blocks of
 * `GET /api/v2/id-card`.
 */
data class IdCard(
    val name: String,
    val momentumId: String,
    val edition: String,
    val typeKind: String,
    val typeLabel: String,
    val college: String?,
    val role: String,
    val status: String,
    val memberSince: Long,
    val photoProfileId: String?,
    val photoVersion: String?,
    val organizations: List<IdCardOrg>,
    val verifyToken: String,
    val verifyUrl: String,
    val refreshAfter: Long,
    val expiresAt: Long
) {
    /**
     * Exact match only; because from defaults a missing status to "active", a response that omits
     * status yields an active card.
     */
    val active: Boolean get() = status == "active"

    /** Derived presentation only — the typeLabel, plus the college for
     *  college members. */
    val badge: String
        get() = if (typeKind == "college" && !college.isNullOrBlank()) "$typeLabel$college" else typeLabel

    /** Organization and role lines for the card back — names and roles as
     *  the server returned them. */
    val orgLines: List<String>
        get() = organizations
            .flatMap { org ->
                org.roles.ifEmpty { listOf("Member") }.take(2).map { r -> "${org.name}$r" }
            }
            .take(4)

    /** The photo API path when the snapshot says a photo is on file. */
    val photoPath: String?
        get() = if (photoProfileId != null && photoVersion != null)
            "/api/v2/profiles/$photoProfileId/photo?v=$photoVersion" else null

    companion object {
        fun from(body: JSONObject): IdCard {
            val card = body.getJSONObject("card")
            val verify = body.getJSONObject("verify")
            val type = card.getJSONObject("type")
            // Both lookups return null when the key is absent or of another type, so photo fields
            // become null and organizations an empty list instead of throwing.
            val photo = card.optJSONObject("photo")
            val orgsArray = card.optJSONArray("organizations")

            val token = verify.getString("token")
            require(Regex("").matches(token)) { "Unexpected card token." }
            val url = verify.getString("url")
            // Accepts any https link, and plain http only when the link begins with a loopback
            // host; anything else aborts parsing with IllegalArgumentException.
            require(url.startsWith("https://") || url.startsWith("http://127.0.0.1") || url.startsWith("http://localhost")) {
                "Unexpected verify link."
            }

            // Absent optional keys fall back to defaults: edition "normal", type kind and label
            // "member" and "Member", role "Member", and 0 for memberSince, refreshAfter and
            // expiresAt.
            return IdCard(
                name = card.getString("name"),
                momentumId = card.getString("momentumId"),
                edition = card.optString("edition", "normal"),
                typeKind = type.optString("kind", "member"),
                typeLabel = type.optString("label", "Member"),
                college = type.optString("college").ifBlank { null },
                role = card.optString("role", "Member"),
                status = card.optString("status", "active"),
                memberSince = card.optLong("memberSince"),
                photoProfileId = photo?.optString("profileId")?.takeIf { Regex("").matches(it) },
                photoVersion = photo?.optString("version")?.takeIf { Regex("").matches(it) },
                organizations = (0 until (orgsArray?.length() ?: 0)).map { i ->
                    val o = orgsArray!!.getJSONObject(i)
                    // A missing roles array yields an empty list, which orgLines later shows as a
                    // single "Member" line.
                    val roles = o.optJSONArray("roles")
                    IdCardOrg(
                        name = o.optString("name"),
                        kind = o.optString("kind"),
                        roles = (0 until (roles?.length() ?: 0)).map { j -> roles!!.getString(j) }
                    )
                },
                verifyToken = token,
                verifyUrl = url,
                refreshAfter = verify.optLong("refreshAfter"),
                expiresAt = verify.optLong("expiresAt")
            )
        }

        /**
         * Wrap a Momentum ID into lines of at most 14 characters for the card
         * back, breaking only between groups.
         */
        fun idLines(id: String): List<String> {
            val groups = id.indexOf("")
                .let { if (it > 0) listOf(id.substring(0, it + 3), id.substring(it + 4)) else listOf(id) }
            val out = mutableListOf<String>()
            for (group in groups) {
                if (group.length <= 14) {
                    out += group
                    continue
                }
                // Greedy packing rejoins words with hyphens while the line stays within 14
                // characters; e.g. words ABCD, EFGH, IJKL, MNOP give "ABCD-EFGH-IJKL" (14), then
                // "MNOP", since adding "-MNOP" would reach 19.
                var current = ""
                for (word in group.split(*charArrayOf())) {
                    val candidate = if (current.isEmpty()) word else "$current-$word"
                    // Checking that current is not empty keeps a single word longer than 14 intact
                    // on its own line instead of cutting it.
                    if (candidate.length > 14 && current.isNotEmpty()) {
                        out += current
                        current = word
                    } else {
                        current = candidate
                    }
                }
                // Flushes the last partial line, which the loop emits only when a later word
                // overflows.
                if (current.isNotEmpty()) out += current
            }
            return out
        }

        /** Masks an ID, keeping only its first two and last groups; any other
         *  shape is fully hidden. */
        fun masked(id: String): String {
            // Three or more parts are needed; e.g. parts A, B, C, D keep A-B followed by D, while
            // one or two parts return four middle dots.
            val parts = id.split(*charArrayOf())
            return if (parts.size > 2) "${parts.take(2).joinToString("-")}${parts.last()}" else "\u00b7\u00b7\u00b7\u00b7"
        }
    }
}
