/*
 * Writes the current user's own report PDF, using the name "Student" when myName is blank.
 */
package app.momentum.spaces

import android.app.Application
import app.momentum.account.Report
import app.momentum.account.UniOrg

internal fun CourseworkViewModel.shareMyReportFile(
  app: Application,
  o: UniOrg,
  reports: List<Report.ClassReport>,
) = ReportPdf.student(app, o.name, myName.ifBlank { "Student" }, reports, today)
