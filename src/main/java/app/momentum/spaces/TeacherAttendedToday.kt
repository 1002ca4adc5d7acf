package app.momentum.spaces

import app.momentum.account.Attendance
import app.momentum.account.TimetableClient

/** Whether any attendance mark for this class is dated [today]. */
internal suspend fun teacherAttendedToday(
    id: String,
    client: TimetableClient,
    org: String,
    today: String,
): Pair<String, Boolean> {
    val marks = runCatching { client.attendance(org, role = "teacher", classId = id) }.getOrDefault(emptyList())
    // Exact string match, so [today] must use the marks' date format; a failed fetch yields false.
    return id to marks.any { it.date == today }
}
