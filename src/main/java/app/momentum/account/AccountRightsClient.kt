package app.momentum.account

import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account Rights — export and deletion. Export and deletion requests carry
 * a fresh-auth proof obtained from [proof].
 */
class AccountRightsClient(
    private val core: CoreClient,
    private val token: () -> String?,
) {
    /**
     * With no token, this throws a 401 CoreError before any request is sent.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /** Lifecycle capability + account state (small, bounded strings only). */
    suspend fun info(): AccountInfo {
        // Missing sections fall back to empty objects, so each field below takes its default
        // instead of throwing.
        val res = core.get("/api/v2/account", session()) as JSONObject
        val cap = res.optJSONObject("capabilities") ?: JSONObject()
        val lc = res.optJSONObject("lifecycle") ?: JSONObject()
        val admin = res.optJSONArray("groupsNeedingAdminTransfer") ?: JSONArray()
        // graceDays defaults to 30 and is clamped to 1..365, so 0 becomes 1 and 400 becomes 365.
        // deleteAfter is 0 when absent.
        return AccountInfo(
            lifecycle = cap.optBoolean("lifecycle"),
            graceDays = cap.optInt("deleteGraceDays", 30).coerceIn(1, 365),
            state = lc.optString("state", "active"),
            deleteAfter = lc.optLong("deleteAfter"),
            groupsNeedingAdmin = (0 until admin.length()).map {
                // Each entry must be an object, or getJSONObject throws. Names are cut to 120
                // characters.
                admin.getJSONObject(it).optString("name").take(120)
            },
        )
    }

    /** Re-enter the password for fresh-auth proof. */
    suspend fun proof(password: String): String {
        val res = core.post(
            "/api/v2/account/reauth",
            JSONObject().put("password", password),
            session(),
        ) as JSONObject
        // Throws if the response has no "proof".
        return res.getString("proof")
    }

    /** Start a portable-data export; returns the job (ready when `download` is set). */
    suspend fun startExport(proof: String): ExportJob {
        val res = core.post(
            "/api/v2/account/exports",
            JSONObject().put("proof", proof),
            session(),
        ) as JSONObject
        return ExportJob.from(res.getJSONObject("job"))
    }

    /** The current/finished export job, if any. */
    suspend fun currentExport(): ExportJob? {
        val res = core.get("/api/v2/account/exports/current", session()) as JSONObject
        return res.optJSONObject("job")?.let { ExportJob.from(it) }
    }

    /**
     * Stream the finished export to [out] using the session token.
     * Returns the bytes written.
     */
    suspend fun saveExport(
        job: ExportJob,
        out: OutputStream,
        progress: (Long) -> Unit = {},
    ): Long {
        // A job without a download URL fails with 409 before the session is read or the stream is
        // touched.
        val url = job.download
            ?: throw CoreError(409, "Your data isn't ready yet.")
        return core.saveTo(url, session(), out, progress)
    }

    /** Request deletion of the account. */
    suspend fun requestDeletion(proof: String) {
        // The response body is ignored; only a failure from core.post reaches the caller.
        core.post(
            "/api/v2/account/lifecycle",
            JSONObject().put("action", "delete").put("proof", proof),
            session(),
        )
    }
}
