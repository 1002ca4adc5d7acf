/*
 * Builds a group record from JSON. The from function rejects null input or any kind outside five
 * fixed strings, then reads each remaining field leniently so missing values fall back to defaults
 * instead of throwing. Of the four permissions, only posting defaults to allowed.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/** One resolved University group/feed identity. */
data class UniGroup(
    val kind: String,
    val collegeId: String,
    val collegeName: String,
    val className: String?,
    val departmentName: String?,
    val semester: String?,
    val archived: Boolean,
    val announcement: Boolean,
    val adminPresent: Boolean,
    val admins: List<String>,
    val revision: Long,
    val canPost: Boolean,
    val canPin: Boolean,
    val canAnnounce: Boolean,
    val canRemove: Boolean,
) {
    companion object {
        /**
         * These five kind values are the only ones from accepts, so a new kind must be added both
         * here and to that check.
         */
        const val CLASS = "class"
        const val STUDENTS = "class_students"
        const val DEPARTMENT = "department_staff"
        const val STAFF = "college_staff"
        const val MANAGEMENT = "management"

        /** Parses a group; null when [j] is null or its kind is unknown. */
        fun from(j: JSONObject?): UniGroup? {
            // Checking kind first means the later getString for kind cannot throw.
            if (j == null || j.optString("kind") !in setOf(CLASS, STUDENTS, DEPARTMENT, STAFF, MANAGEMENT)) return null
            // Without a semester object, semester is null.
            val sem = j.optJSONObject("semester")
            // A missing admins array becomes an empty one, so admins is an empty list.
            val adminArray = j.optJSONArray("admins") ?: JSONArray()
            // A blank or absent collegeName becomes "College".
            return UniGroup(
                kind = j.getString("kind"),
                collegeId = j.optString("collegeId"),
                collegeName = j.optString("collegeName").ifBlank { "College" },
                className = j.uniStr("className"),
                departmentName = j.uniStr("departmentName"),
                semester = sem?.uniStr("name"),
                archived = j.optBoolean("archived") == true,
                announcement = j.optBoolean("announcement") == true,
                adminPresent = j.optBoolean("adminPresent") == true,
                admins = (0 until adminArray.length()).map { adminArray.getString(it) },
                revision = j.optLong("revision"),
                // A missing field defaults to "allowed".
                canPost = j.optBoolean("canPost", true),
                canPin = j.optBoolean("canPin") == true,
                canAnnounce = j.optBoolean("canAnnounce") == true,
                canRemove = j.optBoolean("canRemove") == true,
            )
        }
    }
}
