/*
 * Reads companies, members and pending invitations from Core, sends and accepts invitations, and
 * fetches one workspace file as MIME type plus decoded bytes. Every request first gets a token
 * through session(), and every ID put into a URL path must pass the ID pattern, or require throws
 * IllegalArgumentException before any request. Revisions read by companies() and invitations()
 * travel in Company and CompanyInvite and are sent back by invite() and accept(), together with a
 * new random request ID.
 */
package app.momentum.account

import android.util.Base64

import org.json.JSONArray
import org.json.JSONObject

import java.util.UUID

/**
 * Company reads and invitation requests against Core. Every invitation request sends a fresh request ID
 * and the revision returned by the server.
 */
class CompanyClient(private val core: CoreClient, private val token: () -> String?) {
    /**
     * Used with matches, so the whole string must be 36 characters, each a lowercase hex digit or
     * a hyphen; uppercase IDs are rejected.
     */
    private val ID = Regex("[0-9a-f-]{36}")

    /**
     * The token supplier is called again on every request, so a sign-out between calls throws
     * CoreError 401 before core is reached.
     */
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")

    /**
     * A missing items array gives an empty list; any element that is not an object makes
     * getJSONObject throw JSONException.
     */
    private fun objects(array: JSONArray?) =
        if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

    /**
     * Keeps only entries whose entity has kind company and status approved; an entry without an
     * entity object throws JSONException.
     */
    suspend fun companies(): List<Company> {
        val result = core.get("/api/v2/organizations", session())
        return objects(result.optJSONArray("items"))
            .filter { it.getJSONObject("entity").optString("kind") == "company" &&
                it.getJSONObject("entity").optString("status") == "approved" }
            .map {
                val entity = it.getJSONObject("entity")
                // optLong gives 0 when revision is absent, and manager is false when there is no
                // membership object.
                Company(
                    id = entity.getString("id"),
                    name = entity.optString("displayName"),
                    revision = entity.optLong("revision"),
                    manager = it.optJSONObject("membership")?.optString("role") == "manager"
                )
            }
    }

    suspend fun members(companyId: String): List<CompanyMember> {
        require(ID.matches(companyId))
        val result = core.get("/api/v2/organizations/$companyId/members", session())
        // Members whose profileId fails the ID pattern are dropped after mapping, so every
        // returned profileId also passes the check in invite().
        return objects(result.optJSONArray("items")).map {
            CompanyMember(
                profileId = it.getString("profileId"),
                role = it.optString("role"),
                status = it.optString("status")
            )
        }.filter { ID.matches(it.profileId) }
    }

    suspend fun invite(company: Company, profileId: String) {
        require(ID.matches(company.id) && ID.matches(profileId))
        // Each call makes a new UUID, so sending the same invitation again carries a different
        // requestId.
        val body = JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("revision", company.revision)
            .put("profileId", profileId)
            .put("role", "member")
        core.post("/api/v2/organizations/${company.id}/invitations", body, session())
    }

    suspend fun invitations(): List<CompanyInvite> {
        val result = core.get("/api/v2/organizations/invitations", session())
        return objects(result.optJSONArray("items")).map {
            CompanyInvite(
                id = it.getString("id"),
                companyId = it.optString("organizationId"),
                companyName = it.optString("displayName"),
                role = it.optString("role"),
                revision = it.optLong("revision")
            )
        }
    }

    suspend fun accept(invite: CompanyInvite) {
        require(ID.matches(invite.id))
        val body = JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("revision", invite.revision)
        core.post("/api/v2/organizations/invitations/${invite.id}/accept", body, session())
    }

    suspend fun file(fileId: String): Pair<String, ByteArray> {
        require(ID.matches(fileId))
        val result = core.get("/api/v2/spaces/modes/workspace/files/$fileId", session())
        // The MIME type is empty when absent; a missing data field throws JSONException, and
        // malformed Base64 throws IllegalArgumentException.
        return result.optString("mime") to Base64.decode(result.getString("data"), Base64.DEFAULT)
    }
}
