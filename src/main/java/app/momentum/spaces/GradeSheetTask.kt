package app.momentum.spaces

import android.app.Application
import android.content.Intent
import app.momentum.account.MyResults
import app.momentum.account.UniOrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Generate + share one student's grade sheet PDF. Renders the file off
 *  the main thread, then hands the share intent to [start]. */
internal suspend fun RecordsViewModel.gradeSheetTask(
    start: (intent: Intent) -> Unit,
    results: MyResults,
    org: UniOrg,
) {
    // Any failure reports an error instead of throwing, and start receives only a finished intent.
    runCatching {
        val application = getApplication<Application>()
        // Rendering moves to IO, and the share intent is built back on the caller's dispatcher.
        val file = withContext(Dispatchers.IO) {
            RecordsPdf.gradeSheet(application, org.name, results)
        }
        // Subject line uses the student's name when known, else the org's.
        val toName = results.record?.name ?: org.name
        RecordsPdf.share(application, file, subject = "Grade sheet · $toName")
    }.onSuccess { start(it) }.onFailure { error = "Couldn't make the PDF." }
}
