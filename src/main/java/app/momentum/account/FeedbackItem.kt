/*
 * Maps one feedback report from core-api JSON into a value, keeping display labels for categories
 * and statuses beside it.
 */
package app.momentum.account

import org.json.JSONObject

data class FeedbackItem(
    val id: String,
    val category: String,
    val message: String,
    /** `received | looking | fixed | wont_fix` */
    val status: String,
    val hasScreenshot: Boolean,
    /** The core-api's reply, or null if there is none. */
    val reply: String?,
    val replyAt: Long,
    val replyUnread: Boolean,
    val at: Long,
) {
    companion object {
        /**
         * Each pair is the wire key first and its display label second, in a fixed order.
         */
        val CATEGORIES = listOf("bug" to "Bug", "idea" to "Idea", "confusing" to "Something's confusing", "safety" to "Safety concern", "other" to "Other")

        /** Display label for each status. */
        val STATUSES = mapOf("received" to "Received", "looking" to "Looking into it", "fixed" to "Fixed", "wont_fix" to "Won't fix")

        /**
         * Only id is required, so a missing id throws JSONException; an absent status becomes
         * received, and a null or blank reply becomes null, so "  " gives null.
         */
        fun from(j: JSONObject) = FeedbackItem(
            id = j.getString("id"),
            category = j.optString("category"),
            message = j.optString("message"),
            status = j.optString("status", "received"),
            hasScreenshot = j.optBoolean("hasScreenshot"),
            reply = if (j.isNull("reply")) null else j.optString("reply").takeIf { r -> r.isNotBlank() },
            replyAt = j.optLong("replyAt"),
            replyUnread = j.optBoolean("replyUnread"),
            at = j.optLong("at"),
        )
    }
}
