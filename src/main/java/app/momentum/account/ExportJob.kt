/*
 * Parses one export job from JSON and reports whether its download is usable or still pending.
 */
package app.momentum.account

import org.json.JSONObject

data class ExportJob(
    val id: String,
    val status: String,
    val createdAt: Long,
    val expiresAt: Long,
    val download: String?,
) {
    /**
     * A link that failed the EXPORT_DOWNLOAD check is null, so such a job is never ready.
     */
    val ready get() = download != null && status in setOf("partial", "complete")
    val working get() = status == "pending"

    companion object {
        fun from(j: JSONObject) = ExportJob(
            j.optString("id"), j.optString("status"),
            j.optLong("createdAt"), j.optLong("expiresAt"),
            // Only accept a server-supplied download link that matches EXPORT_DOWNLOAD.
            j.optString("download").takeIf { !j.isNull("download") && EXPORT_DOWNLOAD.matches(it) },
        )
    }
}
