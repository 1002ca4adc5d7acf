/*
 * Builds one report per class for the current user and returns them as a share intent. Each report
 * combines the view model's coursework items with attendance fetched from the timetable client.
 * The reports are written to a file on the IO dispatcher, and the resulting intent is passed to
 * the start callback. A failure at any step is turned into the model's error message instead of
 * the intent.
 */
package app.momentum.spaces

import android.content.Intent
import app.momentum.account.Coursework
import app.momentum.account.Report
import app.momentum.account.TimetableClient
import app.momentum.account.UniOrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CourseworkShareMyReport(
    private val start: (Intent) -> Unit,
    private val model: CourseworkViewModel,
    private val org: UniOrg,
    private val client: TimetableClient,
) {

    suspend operator fun invoke() {
        runCatching {
            val reports =
                model.classes.map { uc ->
                    val classAssignments = model.items.map { it.a }.filter { it.classId == uc.id }
                    // Only the user's own submissions (items whose mine is non-null) are kept, and
                    // only those matching one of this class's assignments.
                    val submissions =
                        model.items.mapNotNull { it.mine }.filter { s -> classAssignments.any { it.id == s.assignmentId } }
                    // Attendance marks and submissions are attributed to the current user.
                    val attendance =
                        client.attendance(org.id, "student", uc.id).map { it.copy(studentId = model.userId) }
                    Report.forStudent(
                        model.userId,
                        uc.name,
                        attendance,
                        classAssignments,
                        submissions.map { it.copy(studentId = model.userId) },
                        model.today,
                    )
                }
            val application = model.getApplication<android.app.Application>()
            val file = withContext(Dispatchers.IO) { model.shareMyReportFile(application, org, reports) }
            ReportPdf.shareIntent(application, file, "My report: ${org.name}")
        }
            .onSuccess(start)
            .onFailure { model.error = model.message(it) }
        // runCatching absorbs any exception, so busy is cleared after both success and failure.
        model.busy = false
    }
}
