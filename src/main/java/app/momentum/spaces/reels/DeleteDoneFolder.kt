/*
 * Deletes a folder and all its contents, returning true when none of them remain.
 */
package app.momentum.spaces.reels

import java.io.File
import kotlinx.coroutines.CoroutineScope

private class DeleteDoneFolder(private val d: File) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = d.deleteRecursively()
}
