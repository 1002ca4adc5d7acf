/*
 * Cancels a scheduled deletion in two posts: the password check returns a proof, and that proof is
 * then sent to the restore endpoint with a cancel action. Also holds the pattern for export
 * download paths.
 */
package app.momentum.account

import org.json.JSONObject

// Path of an account export download.
val EXPORT_DOWNLOAD = Regex("/api/v2/account/exports/[A-Za-z0-9_-]{1,100}/download")

// Cancel a scheduled deletion after a password proof.
@Throws(CoreError::class)
suspend fun CoreClient.cancelDeletion(identifier: String, password: String) {
    val proof =
        post(
            "/api/v2/account/restricted-auth",
            JSONObject()
                .put("identifier", MomentumIdRules.canonical(identifier))
                .put("password", password),
        ) as JSONObject
    // Any other status, including a missing one, stops here before the restore call.
    if (proof.optString("status") != "deletion_pending") {
        throw CoreError(409, "This account isn't waiting to be deleted.")
    }
    post(
        "/api/v2/account/lifecycle/restore",
        JSONObject().put("proof", proof.getString("proof")).put("action", "cancel"),
    )
}
