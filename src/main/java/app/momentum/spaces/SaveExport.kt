/*
 * Saves a built export to a user-chosen Uri. writeExport opens an output stream for the Uri and
 * lets the client write the job into it. saveExport runs that work on the IO dispatcher and
 * formats the returned byte count into saved. Any exception, including a stream that can't be
 * opened, becomes a message in problem.
 */
package app.momentum.spaces

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.momentum.account.AccountRightsClient
import app.momentum.account.ChatFiles
import app.momentum.account.CoreError
import app.momentum.account.ExportJob
import app.momentum.design.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the built export to the chosen place and reports how much was saved. */
internal suspend fun saveExport(
    social: SocialViewModel,
    ctx: Context,
    uri: Uri,
    client: AccountRightsClient,
    job: ExportJob,
    saved: MutableState<String?>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The file is written off the main thread.
        val savedBytes =
            withContext(Dispatchers.IO) {
                writeExport(ctx, uri, client, job)
            }
        // savedBytes is the Long that client.saveExport returned, shown as a size by
        // ChatFiles.size.
        saved.value = tr("Saved ({0}).", ChatFiles.size(savedBytes))
    } catch (e: Exception) {
        problem.value = social.handle(e)
    }
    busy.value = false
}

private suspend fun writeExport(
    ctx: Context,
    uri: Uri,
    client: AccountRightsClient,
    job: ExportJob,
): Long {
    // openOutputStream may return null. That case becomes a CoreError with status 0, which
    // saveExport passes to social.handle.
    val stream =
        ctx.contentResolver.openOutputStream(uri)
            ?: throw CoreError(0, "Spaces couldn't write to that place. Choose another.")
    // use closes the stream even when client.saveExport throws.
    return stream.use { client.saveExport(job, it) }
}
