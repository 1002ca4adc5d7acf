package app.momentum.spaces

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block] on the IO dispatcher. */
internal suspend fun runIo(block: suspend () -> Unit) {
    // The caller suspends until block finishes; exceptions from block reach the caller.
    withContext(Dispatchers.IO) { block() }
}
