package app.momentum.account

import org.json.JSONObject

/**
 * `POST /api/v2/auth/activate` — first-time sign-in of an admitted person with their activation
 * code and a new password. The identifier is canonicalised and the code normalised before sending.
 * Returns the raw response together with the institution context it carries.
 */
suspend fun CoreClient.activate(
    identifier: String, code: String, password: String, device: String,
): Pair<JSONObject, Activated> {
    val body = JSONObject()
        .put("identifier", MomentumIdRules.canonical(identifier))
        .put("code", ActivationCode.normal(code))
        .put("password", password)
        .put("interface", appInterface)
        .put("device", device.take(80))
    val result = post("/api/v2/auth/activate", body)
    // A missing "activation" object becomes an empty one, so the fields below fall back to empty
    // strings, zero and no roles instead of throwing.
    val activation = result.optJSONObject("activation") ?: JSONObject()
    val activated = Activated(
        institutionId = activation.optString("institutionId"),
        institutionName = activation.optString("institutionName"),
        roles = buildList {
            val arr = activation.optJSONArray("roles")
            // An absent roles array leaves the list empty.
            if (arr != null) for (i in 0 until arr.length()) add(arr.getString(i))
        },
        rollNo = if (activation.isNull("rollNo")) null else activation.optString("rollNo"),
        classes = activation.optInt("classes"),
    )
    return result to activated
}
