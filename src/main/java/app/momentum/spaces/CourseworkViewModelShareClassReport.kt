/*
 * Builds a class attendance report PDF and passes a share intent to the caller. It fetches
 * attendance rows, then builds one Report per student from the view model's assignments,
 * submissions and today. The PDF is written on the IO dispatcher, and start receives the resulting
 * intent.
 */
package app.momentum.spaces

import android.app.Application
import android.content.Intent
import app.momentum.account.Report
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CourseworkViewModel.shareClassReport(
  start: (Intent) -> Unit,
  c: TimetableClient,
  o: UniOrg,
  role: String,
  klassId: String,
  klass: UniClass,
) {
  runCatching {
    val rows = c.attendance(o.id, role, klassId)
    val reports = students.map {
      it.name to Report.forStudent(it.userId, klass.name, rows, assignments, subs, today)
    }
    val app = getApplication<Application>()
    val file = withContext(Dispatchers.IO) {
      ReportPdf.klass(app, o.name, klass.name, reports, today)
    }
    ReportPdf.shareIntent(app, file, "Class report: ${klass.name}")
  }.onSuccess(start).onFailure { error = message(it) }
  // busy is cleared after either outcome, because failures are caught and stored in error rather
  // than rethrown.
  busy = false
}
