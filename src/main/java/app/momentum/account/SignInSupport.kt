/*
 * Reduces a parsed health JSON object to one flag: modern is true only when the server checks and
 * all five capability flags hold, and any missing or non-boolean value counts as false.
 */
package app.momentum.account

import org.json.JSONObject

data class SignInSupport(
    val modern: Boolean,
) {
    companion object {
        fun from(health: JSONObject): SignInSupport {
            // Comparing opt results with true means a string "true" or an absent key fails.
            val server = health.opt("ok") == true &&
                health.opt("schema") == 2 &&
                health.opt("ecosystem") == true
            if (!server) return SignInSupport(modern = false)
            val capabilities = health.optJSONObject("capabilities") ?: return SignInSupport(modern = false)
            val modern = capabilities.opt("identityManagementV2") == true &&
                capabilities.opt("journalReady") == true &&
                capabilities.opt("credentialRevocationV2") == true
            return SignInSupport(
                modern = modern &&
                    capabilities.opt("identityManagement") == true &&
                    capabilities.opt("passwordAuthentication") == true,
            )
        }
    }
}
