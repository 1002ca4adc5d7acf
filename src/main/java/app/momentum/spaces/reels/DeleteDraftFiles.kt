package app.momentum.spaces.reels

import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Deletes a draft's folder under the drafts root. */
private class DeleteDraftFiles(
    private val model: ReelStudioViewModel,
    private val id: String,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The folder is named by the draft id. A missing folder counts as deleted.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = File(model.root(), id).deleteRecursively()
}
