/*
 * Holds one person's profile and serializes it to an org.json object. Name and roles are always
 * written, while the nullable fields and an empty class list are left out.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

data class PersonRow(
    val name: String,
    val rollNo: String?,
    val roles: List<String>,
    val programme: String?,
    val batch: String?,
    val classes: List<String>,
    val email: String?,
    val phone: String?
) {
    /** Optional fields are only written when present; `classes` only when non-empty. */
    fun json(): JSONObject =
        JSONObject()
            .put("name", name)
            .put("roles", JSONArray(roles))
            .apply {
                rollNo?.let { put("rollNo", it) }
                programme?.let { put("programme", it) }
                batch?.let { put("batch", it) }
                // An empty list writes no classes key, so a reader sees the same JSON for no
                // classes as for a missing field.
                if (classes.isNotEmpty()) put("classes", JSONArray(classes))
                email?.let { put("email", it) }
                phone?.let { put("phone", it) }
            }
}
