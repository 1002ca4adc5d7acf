package app.momentum.account

import org.json.JSONObject

/** The restored account — the signed-in identity the client acts as. */
data class Account(
    val userId: String,
    val activeId: String,
    val edition: String,   // "normal" | "founder"
    val name: String,
    val route: String = "",
    val ageGroup: String = "adult",
    val minorLock: Boolean = false,
) {
    /**
     * Any edition other than "founder", including an unexpected value, shows as "Normal ID".
     */
    val editionLabel: String
        get() = if (edition == "founder") "Founder Edition" else "Normal ID"

    companion object {
        /** Parse the account restore/sign-in response. */
        fun from(body: JSONObject): Account {
            val user = body.getJSONObject("user")
            val identity = body.getJSONObject("identity")
            // getJSONObject throws if "user" or "identity" is absent. An identity whose userId
            // differs from the user's id is rejected before any field is read.
            if (identity.getString("userId") != user.getString("id")) {
                // Reject a response whose identity doesn't belong to the returned user.
                throw IllegalArgumentException("The server returned a mismatched identity.")
            }
            // Missing name or number become empty strings. Any ageGroup other than "minor",
            // including none, becomes "adult".
            return Account(
                userId = user.getString("id"),
                activeId = identity.getString("activeId"),
                edition = identity.optString("edition", "normal"),
                name = user.optString("name"),
                route = user.optString("number"),
                ageGroup = if (body.optString("ageGroup") == "minor") "minor" else "adult",
                minorLock = body.optBoolean("minorLock", false),
            )
        }
    }
}
