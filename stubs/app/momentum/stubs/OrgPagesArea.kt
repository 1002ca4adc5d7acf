// Test stand-in for the Core backend (not the real service): organisations' social pages.
package app.momentum.stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * An organisation's social page. Managers are the linked organisation's admins and heads; a
 * manager may grant others the social role (posting as the page).
 */
class OrgSocialPage(
    val id: String,
    /** The education or company organisation behind it, or null. */
    val organizationId: String?,
    val name: String,
    val kind: String,
    val kindLabel: String,
    val official: Boolean,
    var bio: String = "",
    var website: String? = null,
    var location: String = "",
) {
    var revision = 1
    /** Media ids of the logo and the cover, served at /api/v2/media/{id}. */
    var logo: String? = null
    var cover: String? = null
    /** userId → since. */
    val followers = LinkedHashMap<String, Long>()
    val blockedBy = LinkedHashSet<String>()
    /** (userId, reason), in the order sent. */
    val reports = mutableListOf<Pair<String, String>>()
    /** Users granted posting as the page. */
    val socialRole = LinkedHashSet<String>()
    /** (action, actor userId, at), oldest first. */
    val audit = mutableListOf<Triple<String, String, Long>>()
}

/** Pages by id, and which posts a page authored (postId → pageId). */
class OrgPagesData {
    val pages = LinkedHashMap<String, OrgSocialPage>()
    val authored = HashMap<String, String>()

    /** Nothing is seeded: tests set pages up through [CoreStandIn.read]. */
    fun load(seed: JSONObject, state: StandInState) {
        pages.clear()
        authored.clear()
    }

    companion object {
        val REPORT_REASONS = setOf("Spam", "Harassment", "Unsafe content", "Impersonation", "Other")
    }
}

internal fun StandInState.managesPage(user: User, page: OrgSocialPage): Boolean =
    page.organizationId?.let { organizations[it] }?.roles?.get(user.id).orEmpty().any { it == "admin" || it == "head" }

internal fun StandInState.canPostAs(user: User, page: OrgSocialPage): Boolean =
    managesPage(user, page) || user.id in page.socialRole

/** OrgRef fields, as [viewer] sees them. */
internal fun StandInState.orgRefJson(viewer: User, page: OrgSocialPage): JSONObject = JSONObject()
    .put("id", page.id).put("name", page.name).put("kind", page.kind).put("kindLabel", page.kindLabel)
    .put("organizationId", page.organizationId ?: JSONObject.NULL).put("official", page.official)
    .put("following", viewer.id in page.followers).put("canManage", managesPage(viewer, page))
    .apply { page.logo?.let { put("logo", "/api/v2/media/$it") } }

/** The whole page, as [viewer] sees it. */
internal fun StandInState.orgPageJson(viewer: User, page: OrgSocialPage): JSONObject {
    val counts = JSONObject()
    listOf("feed", "flow", "pulse").forEach { kind ->
        counts.put(kind, orgPages.authored.count { (post, id) -> id == page.id && social.posts[post]?.kind == kind })
    }
    return orgRefJson(viewer, page).put("bio", page.bio).put("website", page.website ?: JSONObject.NULL)
        .put("location", page.location).put("followers", page.followers.size).put("counts", counts)
        .apply { page.cover?.let { put("cover", "/api/v2/media/$it") } }
        .put("blocked", viewer.id in page.blockedBy).put("canPost", canPostAs(viewer, page)).put("revision", page.revision)
}

/** Pages: the ones I may post as, a page, its posts, follow, block, report, edit, logo and cover, team and audit. */
fun Routes.orgPagesArea(state: StandInState) {
    val id = "([0-9a-f-]{36})"

    fun page(call: Call): OrgSocialPage =
        state.orgPages.pages[call.param(1)] ?: throw Refusal(404, "This page isn't available.", "not_found")

    fun managed(call: Call, me: User): OrgSocialPage =
        page(call).also { if (!state.managesPage(me, it)) throw Refusal(403, "Only the page's managers can do that.", "forbidden") }

    fun enabled(call: Call): Boolean =
        call.body.opt("enabled") as? Boolean ?: throw Refusal(400, "The request is missing \"enabled\".", "bad_request")

    get("/api/v2/social/orgs/mine") { call ->
        val me = call.user()
        val mine = state.orgPages.pages.values.filter { state.canPostAs(me, it) }
        Reply.json(JSONObject().put("items", JSONArray(mine.map { state.orgRefJson(me, it) })))
    }

    get("/api/v2/social/orgs/$id") { call ->
        val me = call.user()
        Reply.json(JSONObject().put("organization", state.orgPageJson(me, page(call))))
    }

    // Only the fields the app sends; a stale revision is a 409.
    patch("/api/v2/social/orgs/$id") { call ->
        val me = call.user()
        val page = managed(call, me)
        if (call.body.optInt("revision", -1) != page.revision) throw Refusal(409, "Someone else changed this page. Reload it and try again.", "conflict")
        val bio = call.body.optString("bio").trim()
        if (bio.length > 500) throw Refusal(400, "Bios are up to 500 characters.", "bad_request")
        val website = call.body.optString("website").trim()
        if (website.isNotEmpty() && (!website.startsWith("https://") || ' ' in website)) throw Refusal(400, "Websites start with https://", "bad_request")
        page.bio = bio
        page.website = website.ifEmpty { null }
        page.location = call.body.optString("location").trim()
        page.revision++
        page.audit += Triple("Edited the page", me.id, state.now())
        Reply.json(JSONObject().put("organization", state.orgPageJson(me, page)))
    }

    // A JPEG, PNG or WebP of at most 2 MiB (the mime may be left out: a JPEG), kept as media.
    post("/api/v2/social/orgs/$id/(logo|cover)") { call ->
        val me = call.user()
        val page = managed(call, me)
        val mime = call.body.optString("mime").ifEmpty { "image/jpeg" }
        if (mime !in setOf("image/jpeg", "image/png", "image/webp")) throw Refusal(400, "Images are JPEG, PNG or WebP.", "bad_request")
        val bytes = try { java.util.Base64.getDecoder().decode(call.text("data")) } catch (_: IllegalArgumentException) {
            throw Refusal(400, "The image isn't valid base64.", "bad_request")
        }
        if (bytes.isEmpty() || bytes.size > 2 * 1024 * 1024) throw Refusal(413, "Images are up to 2 MB.", "too_large")
        val which = call.param(2)
        val media = ReelMedia(StandInState.newId(), me.id, mime, which, bytes)
        state.reels.media[media.id] = media
        if (which == "logo") page.logo = media.id else page.cover = media.id
        page.audit += Triple(if (which == "logo") "Changed the logo" else "Changed the cover", me.id, state.now())
        Reply.json(JSONObject().put("organization", state.orgPageJson(me, page)))
    }

    // Newest first, 20 a page, `before` a seq.
    get("/api/v2/social/orgs/$id/content") { call ->
        val me = call.user()
        val page = page(call)
        val kind = call.query["kind"] ?: ""
        if (kind !in SocialData.KINDS) throw Refusal(400, "Unknown content kind.", "bad_request")
        val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val all = state.orgPages.authored.filterValues { it == page.id }.keys.mapNotNull { state.social.posts[it] }
            .filter { it.kind == kind && it.seq < before && state.canSee(me, it) && me.id !in page.blockedBy }
            .sortedByDescending { it.seq }
        val items = all.take(SocialData.PAGE)
        Reply.json(JSONObject().put("items", JSONArray(items.map { state.postJson(me, it) })).put("hasMore", all.size > items.size))
    }

    post("/api/v2/social/orgs/$id/follow") { call ->
        val me = call.user()
        val page = page(call)
        if (enabled(call)) page.followers.putIfAbsent(me.id, state.now()) else page.followers.remove(me.id)
        Reply.json(JSONObject().put("organization", state.orgPageJson(me, page)))
    }

    post("/api/v2/social/orgs/$id/block") { call ->
        val me = call.user()
        val page = page(call)
        if (enabled(call)) { page.blockedBy += me.id; page.followers.remove(me.id) } else page.blockedBy -= me.id
        Reply.json()
    }

    post("/api/v2/social/orgs/$id/report") { call ->
        val me = call.user()
        val page = page(call)
        val reason = call.text("reason")
        if (reason !in OrgPagesData.REPORT_REASONS) throw Refusal(400, "Unknown reason.", "bad_request")
        page.reports += me.id to reason
        Reply.json()
    }

    // The linked organisation's admins and heads (managers) and everyone granted the social role.
    get("/api/v2/social/orgs/$id/team") { call ->
        val me = call.user()
        val page = managed(call, me)
        val members = page.organizationId?.let { state.organizations[it] }?.roles?.keys.orEmpty() + page.socialRole
        val items = members.distinct().mapNotNull { state.users[it] }.map { u ->
            JSONObject().put("profileId", u.id).put("name", u.name).put("manager", state.managesPage(u, page))
                .put("socialRole", u.id in page.socialRole).put("you", u.id == me.id)
        }
        Reply.json(JSONObject().put("items", JSONArray(items)))
    }

    // Granting or taking back "post as" needs a fresh password proof.
    post("/api/v2/social/orgs/$id/team/$id") { call ->
        val me = call.user()
        val page = managed(call, me)
        val member = state.users[call.param(2)] ?: throw Refusal(404, "That person isn't available.", "not_found")
        val on = enabled(call)
        if (!state.proofValid(call.body.optString("proof").ifEmpty { null }, me.id, consume = true)) {
            throw Refusal(403, "Confirm with your password again.", "proof_invalid")
        }
        if (on) page.socialRole += member.id else page.socialRole -= member.id
        page.audit += Triple(if (on) "Let ${member.name} post as the page" else "Stopped ${member.name} posting as the page", me.id, state.now())
        Reply.json()
    }

    get("/api/v2/social/orgs/$id/audit") { call ->
        val me = call.user()
        val page = managed(call, me)
        val items = page.audit.reversed().map { (action, actor, at) ->
            JSONObject().put("action", action).put("actorName", state.users[actor]?.name ?: "Someone").put("at", at)
        }
        Reply.json(JSONObject().put("items", JSONArray(items)))
    }
}
