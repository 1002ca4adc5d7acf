package app.momentum.account

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed transport over the bulk-onboarding surface. Every people endpoint goes out with
 * the `X-Academic-Role: admin` header.
 *
 * Nothing here logs or persists `code`, the slip PDF or the spreadsheet bytes.
 */
class OnboardingClient(
    private val core: CoreClient,
    private val token: () -> String?,
) {

    companion object {
        const val TEMPLATE_PATH = "/api/v2/onboarding/people-template.csv"
    }

    /**
     * Whole-string match on a lowercase-hex 8-4-4-4-12 id. An uppercase id fails, and so does
     * anything holding a slash, so a checked value can never add a path segment.
     */
    private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val admin = mapOf("X-Academic-Role" to "admin")

    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    private fun people(org: String, path: String): String {
        // Fails with IllegalArgumentException before any request is sent.
        require(ID.matches(org))
        return "/api/v2/organizations/$org/academic/people/$path"
    }

    /**
     * A missing array gives an empty list. An element that is not an object throws JSONException
     * and fails the whole decode.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        this?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    private fun JSONArray?.strings(): List<String> =
        this?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

    /**
     * A key that is absent or JSON null gives null, not a default string, so callers can tell
     * "missing" from a real value.
     */
    private fun JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) optString(k) else null

    private fun decodeIssued(o: JSONObject) = IssuedCode(
        userId = o.optString("userId"),
        activeId = o.optString("activeId"),
        name = o.optString("name"),
        rollNo = o.str("rollNo"),
        roles = o.optJSONArray("roles").strings(),
        code = o.str("code"),
        expiresAt = o.optLong("codeExpiresAt"),
    )

    /** Falls back to a fixed filename when the server's one is not a plain `.pdf` name. */
    private fun decodeSlips(root: JSONObject): Slips? {
        val s = root.optJSONObject("slips") ?: return null
        // Accepts 1–80 characters from letters, digits, dot, underscore and hyphen, then ".pdf". A
        // name like "../x.pdf" or "a b.pdf" falls back to the fixed name.
        val filename = s.optString("filename").takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,80}\\.pdf")) }
            ?: "activation-slips.pdf"
        // Throws if "base64" is missing. The basic decoder also throws on line breaks or other
        // non-alphabet characters.
        return Slips(filename, Base64.getDecoder().decode(s.getString("base64")))
    }

    /** Dry-run of an import (`dryRun: true`): returns the verdict, counts per role and the rejected rows. */
    suspend fun check(org: String, requestId: String, rows: List<PersonRow>): ImportCheck {
        val root = core.post(
            people(org, "import"),
            JSONObject().put("requestId", requestId).put("dryRun", true)
                .put("rows", JSONArray(rows.map { it.json() })),
            session(),
            admin,
        )
        // The result always has exactly these four roles. A missing role or missing "counts" reads
        // as 0, and any other role the server sends is dropped.
        val counts = root.optJSONObject("counts") ?: JSONObject()
        return ImportCheck(
            ok = root.optBoolean("ok"),
            total = root.optInt("total"),
            counts = listOf("student", "teacher", "head", "admin").associateWith { counts.optInt(it) },
            problems = root.optJSONArray("problems").objects().map {
                RowProblem(it.optInt("row"), it.str("rollNo"), it.optString("field"), it.optString("message"))
            },
        )
    }

    /** Commit of an import. `slips` is always requested. */
    suspend fun import(org: String, requestId: String, rows: List<PersonRow>): ImportResult {
        val root = core.post(
            people(org, "import"),
            JSONObject().put("requestId", requestId).put("rows", JSONArray(rows.map { it.json() }))
                .put("slips", true),
            session(),
            admin,
        )
        return ImportResult(
            created = root.optInt("created"),
            items = root.optJSONArray("items").objects().map { decodeIssued(it) },
            replayed = root.optBoolean("replayed"),
            slips = decodeSlips(root),
        )
    }

    /** Metadata-only directory of the organization's onboarded accounts. `classes` carries
     * each class's id and name. */
    suspend fun accounts(org: String): List<OnboardedPerson> {
        val root = core.get(people(org, "accounts"), session(), admin)
        return root.optJSONArray("items").objects().map { o ->
            OnboardedPerson(
                userId = o.optString("userId"),
                activeId = o.optString("activeId"),
                name = o.optString("name"),
                rollNo = o.str("rollNo"),
                roles = o.optJSONArray("roles").strings(),
                classes = o.optJSONArray("classes").objects().map { c ->
                    ClassRef(id = c.optString("id"), name = c.optString("name"))
                },
                programme = o.optString("programme"),
                batch = o.optString("batch"),
                email = o.str("email"),
                phone = o.str("phone"),
                status = o.optString("status"),
                codeExpiresAt = if (o.isNull("codeExpiresAt")) null else o.optLong("codeExpiresAt"),
                codeUsable = o.optBoolean("codeUsable"),
                createdAt = o.optLong("createdAt"),
                activatedAt = if (o.isNull("activatedAt")) null else o.optLong("activatedAt"),
            )
        }
    }

    /**
     * Re-issues codes, always requesting slips.
     *
     * Scope is the first one given of: [userIds] (a hand-picked batch), [classId], or
     * [allPending] when `true` (never implied).
     */
    suspend fun reissue(
        org: String,
        requestId: String,
        userIds: List<String>? = null,
        classId: String? = null,
        allPending: Boolean = false,
    ): ReissueResult {
        val body = JSONObject().put("requestId", requestId).put("slips", true)
        // The order matters. A non-null userIds wins even if classId is also given. An empty list
        // still takes this branch, because all() is true on empty, and sends [].
        when {
            userIds != null -> {
                require(userIds.all { ID.matches(it) })
                body.put("userIds", JSONArray(userIds))
            }
            classId != null -> {
                require(ID.matches(classId))
                body.put("classId", classId)
            }
            else -> {
                // With no scope given this throws, so a call with no arguments never reissues
                // everything.
                require(allPending)
                body.put("allPending", true)
            }
        }
        val root = core.post(people(org, "codes"), body, session(), admin)
        return ReissueResult(
            reissued = root.optInt("reissued"),
            skipped = root.optInt("skipped"),
            items = root.optJSONArray("items").objects().map { decodeIssued(it) },
            replayed = root.optBoolean("replayed"),
            slips = decodeSlips(root),
        )
    }

    /** Cancels one account's credential. */
    suspend fun cancel(org: String, requestId: String, userId: String) {
        require(ID.matches(userId))
        core.post(
            people(org, "accounts/$userId/cancel"),
            JSONObject().put("requestId", requestId),
            session(),
            admin,
        )
    }

    /** The downloadable CSV template, fetched with the session token. */
    suspend fun template(): ByteArray {
        val (bytes, _) = core.bytes(
            TEMPLATE_PATH,
            session(),
            65536,
        )
        return bytes
    }

    /**
     * The organization's onboarding kit. `X-Academic-Role: admin` is NOT sent. The bytes are
     * the caller's to hand to a viewer or print.
     */
    suspend fun kit(org: String): ByteArray {
        // This path is built here rather than through people(), so the id check is repeated.
        require(ID.matches(org))
        val (bytes, _) = core.bytes(
            "/api/v2/organizations/$org/onboarding-kit",
            session(),
            4194304,
        )
        return bytes
    }

    /**
     * Notices. A 404 is read as "no notices" and yields an empty list; any other failure
     * is rethrown.
     */
    suspend fun notices(limit: Int = 10): List<Notice> {
        return try {
            // Clamped: 0 becomes 1 and 500 becomes 100.
            val root = core.get("/api/v2/notifications?limit=${limit.coerceIn(1, 100)}", session())
            root.optJSONArray("items").objects().map {
                val t = it.optJSONObject("target") ?: JSONObject()
                Notice(
                    id = it.optString("id"),
                    kind = it.optString("kind"),
                    title = it.optString("title"),
                    body = it.optString("body"),
                    at = it.optLong("at"),
                    read = it.optBoolean("read"),
                    state = it.str("state"),
                    targetType = t.optString("type"),
                    organizationId = t.str("organizationId"),
                    applicationId = t.str("applicationId"),
                )
            }
        } catch (e: CoreError) {
            // session() runs inside the try. A signed-out 401 is still rethrown, because only a
            // 404 becomes an empty list.
            if (e.status == 404) emptyList() else throw e
        }
    }

    /** Marks one notice read. */
    suspend fun read(id: String) {
        // The same id check keeps the notification path to a single segment.
        require(ID.matches(id))
        core.post("/api/v2/notifications/$id/read", JSONObject(), session())
    }
}
