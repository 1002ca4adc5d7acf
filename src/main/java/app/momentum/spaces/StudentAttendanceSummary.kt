package app.momentum.spaces

import app.momentum.account.Attendance
import app.momentum.account.TimetableClient

/** Attendance [Attendance.Summary] of class [id], limited to the current user's marks. */
internal suspend fun studentAttendanceSummary(
    name: String, client: TimetableClient, org: String,
    id: String,
    model: TodayViewModel,
): Pair<String, Attendance.Summary> {
    // A failed fetch counts as no marks, so this still returns a summary under [name].
    val marks = runCatching { client.attendance(org, role = "student", classId = id) }.getOrDefault(emptyList())
    return name to Attendance.summary(marks.filter { it.studentId == model.userId })
}
