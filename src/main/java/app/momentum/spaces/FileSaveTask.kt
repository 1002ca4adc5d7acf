package app.momentum.spaces

import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the bytes, writes them on the IO dispatcher, then shows the file or
 * reports the error, and finally clears the busy flag.
 */
internal class FileSaveTask(
    private val model: PeopleViewModel,
    private val name: String,
    private val load: suspend () -> ByteArray,
    private val show: (File) -> Unit,
) {
    suspend fun run() {
        runCatching {
            val bytes = load()
            // Only the write moves to the IO dispatcher; load runs in the caller's context.
            val dest = withContext(Dispatchers.IO) { FileWriteBlock(model, name, bytes).write() }
            dest
        }.onSuccess { show(it) }
            .onFailure {
                if (it is CancellationException) { model.busy = false; throw it }
                model.error = model.message(it)
            }
        // Runs after success and ordinary failure; cancellation clears the flag above, so it is always cleared.
        model.busy = false
    }
}
