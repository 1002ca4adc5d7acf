package app.momentum.account

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Client for the organisation social API. It is built on the [CoreClient]
 * transport and the session token. Every call is authenticated.
 */
class OrgSocialClient(
    private val core: CoreClient,
    /** The current session; null = signed out → the call throws 401. */
    private val token: () -> String?,
) {
    private fun session(): String =
        token() ?: throw CoreError(401, "You're signed out.")

    private fun id(value: String) = value.also {
        // Ids are spliced into the path, so only 36 lowercase hex digits and hyphens pass;
        // anything else throws before a request is made.
        require(it.matches(Regex("[0-9a-f-]{36}"))) { "Unexpected organisation id." }
    }

    private fun items(json: JSONObject): List<JSONObject> {
        // A missing "items" array gives an empty list; a non-object element still throws.
        val a = json.optJSONArray("items") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** The signed-in member's own organisations. */
    suspend fun mine(): List<OrgRef> =
        items(core.get("/api/v2/social/orgs/mine", session())).mapNotNull { OrgRef.from(it) }

    /** Organisation search; the query is trimmed and capped at 100 characters. */
    suspend fun search(q: String): List<OrgRef> {
        // The cap applies before encoding, so it counts characters, not encoded bytes; URLEncoder
        // writes spaces as "+".
        val enc = URLEncoder.encode(q.trim().take(100), "UTF-8")
        return items(core.get("/api/v2/social/orgs?q=$enc", session()))
            .mapNotNull { OrgRef.from(it) }
    }

    /** Loads an organisation's page. */
    suspend fun page(orgId: String): OrgPage =
        OrgPage.from(core.get("/api/v2/social/orgs/${id(orgId)}",
            session()).getJSONObject("organization")) ?: throw CoreError(500, "The server sent an unexpected response.")

    /**
     * Paged content of one organisation ([kind] in feed/flow/pulse/story).
     * Rows that [Post.from] cannot parse are dropped.
     */
    suspend fun content(orgId: String, kind: String, before: Long? = null): TimelinePage {
        require(kind in setOf("feed", "flow", "pulse", "story"))
        // Without before, the request asks for the first page.
        val b = before?.let { "&before=$it" } ?: ""
        val json = core.get(
            "/api/v2/social/orgs/${id(orgId)}/content?kind=$kind$b", session())
        // A row whose parse throws is skipped, as is one that yields null, so a page can hold
        // fewer posts than the server sent.
        val posts = items(json).mapNotNull { runCatching { Post.from(it) }.getOrNull() }
        // A missing hasMore reads as false.
        return TimelinePage(posts, json.optBoolean("hasMore"))
    }

    /** Turns following on or off and returns the updated page. */
    suspend fun follow(orgId: String, on: Boolean): OrgPage =
        OrgPage.from(core.post("/api/v2/social/orgs/${id(orgId)}/follow",
            JSONObject().put("enabled", on), session())
            .getJSONObject("organization")) ?: throw CoreError(500, "The server sent an unexpected response.")

    /** [reason] must be one of [REPORT_REASONS]. */
    suspend fun report(orgId: String, reason: String) {
        // The match is exact and case-sensitive against the listed strings.
        require(reason in REPORT_REASONS)
        core.post("/api/v2/social/orgs/${id(orgId)}/report",
            JSONObject().put("reason", reason), session())
    }

    /** Turns blocking on or off. */
    suspend fun block(orgId: String, on: Boolean) {
        core.post("/api/v2/social/orgs/${id(orgId)}/block",
            JSONObject().put("enabled", on), session())
    }

    /** Edits the organisation page at the given [revision]; the website is trimmed. */
    suspend fun edit(orgId: String, revision: Int, bio: String?, website: String,
                     location: String?): OrgPage =
        OrgPage.from(core.patch("/api/v2/social/orgs/${id(orgId)}", JSONObject()
            .put("revision", revision)
            .put("bio", bio).put("website", website.trim()).put("location", location),
            session()).getJSONObject("organization")) ?: throw CoreError(500, "The server sent an unexpected response.")

    /** Logo/cover upload, sent as base64 inside a JSON body. */
    suspend fun setImage(orgId: String, which: String, bytes: ByteArray, mime: String?): OrgPage {
        require(which == "logo" || which == "cover")
        // With org.json, putting a null mime removes the key, so the field is simply omitted.
        val body = JSONObject().put("mime", mime)
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        return OrgPage.from(core.post("/api/v2/social/orgs/${id(orgId)}/$which",
            body, session()).getJSONObject("organization")) ?: throw CoreError(500, "The server sent an unexpected response.")
    }

    /** The organisation's team; a blank or "null" profile id becomes null. */
    suspend fun team(orgId: String): List<OrgTeamMember> =
        items(core.get("/api/v2/social/orgs/${id(orgId)}/team", session())).map {
            // org.json's optString turns a JSON null into the text "null" and a missing key into
            // "", so both must be mapped back to null.
            OrgTeamMember(
                profileId = it.optString("profileId").ifBlank { null }.takeIf { p -> p != "null" },
                name = it.optString("name"),
                manager = it.optBoolean("manager"),
                socialRole = it.optBoolean("socialRole"),
                you = it.optBoolean("you"),
            )
        }

    /** Enables or revokes a team member's social role, sending [proof] along. */
    suspend fun setSocialRole(orgId: String, profileId: String, on: Boolean, proof: String?) {
        // Both ids are checked, and a null proof leaves the key out of the body.
        core.post("/api/v2/social/orgs/${id(orgId)}/team/${id(profileId)}",
            JSONObject().put("enabled", on).put("proof", proof), session())
    }

    /** The organisation's audit log. */
    suspend fun audit(orgId: String): List<OrgAuditItem> =
        items(core.get("/api/v2/social/orgs/${id(orgId)}/audit", session())).map {
            OrgAuditItem(
                action = it.optString("action"),
                actorName = it.optString("actorName"),
                at = it.optLong("at"),
            )
        }

    /** Re-authenticates with the password and returns the server's proof. */
    suspend fun passwordProof(password: String): String =
        core.post("/api/v2/account/reauth", JSONObject().put("password", password),
            session()).getString("proof")

    companion object {
        /** The fixed report reasons. */
        val REPORT_REASONS = listOf("Spam", "Harassment", "Unsafe content",
            "Impersonation", "Other")
    }
}
