package app.momentum.spaces

import android.app.Application
import android.content.Intent
import app.momentum.account.Records
import app.momentum.account.UniOrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Generate + share the joining-codes PDF. Renders the file off the
 *  main thread, then hands the share intent to [start]. */
internal suspend fun RecordsViewModel.shareCodesTask(
    start: (intent: Intent) -> Unit,
    org: UniOrg,
    list: List<Pair<Records.Row, String>>,
) {
    // Any exception from rendering or from building the share intent becomes one error message,
    // and start runs only on success.
    runCatching {
        val application = getApplication<Application>()
        // Only the PDF write runs on IO.
        val file = withContext(Dispatchers.IO) {
            RecordsPdf.codes(application, org.name, list)
        }
        RecordsPdf.share(application, file, subject = "Momentum joining codes · ${org.name}")
    }.onSuccess { start(it) }.onFailure { error = "Couldn't make the PDF." }
}
