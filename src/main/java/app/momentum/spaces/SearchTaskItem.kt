/*
 * Shows a found board task as a search result and opens it on tap. SearchTaskItem draws the row
 * through Line, with the task's status in the subtitle, and keeps a WorkspaceAction until any of
 * its six keys changes. On a tap, WorkspaceAction gives searchScreenDone the context, the close
 * callback and the query text at that moment, along with a block that sets the workspace's open
 * task and switches to the workspace mode.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SearchTaskItem(
    private val items: List<BoardTask>,
    private val query: MutableState<String>,
    private val context: Context,
    private val close: () -> Unit,
    private val openMode: (String) -> Unit,
    private val workspace: WorkspaceViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Hyphens in the status become spaces, so a status of in-progress reads "Task · in
        // progress".
        Line(
            "workspace",
            item.record.title,
            "Task \u00b7 ${item.record.status.replace('-', ' ')}",
            remember(query, context, close, openMode, workspace, item) {
                WorkspaceAction(openMode, workspace, item, context, close, query)
            }
        )
    }
}

/** Opens a found task: records the search, closes it, then shows the task in the workspace. */
internal class WorkspaceAction(
    private val openMode: (String) -> Unit,
    private val workspace: WorkspaceViewModel,
    private val item: BoardTask,
    private val context: Context,
    private val close: () -> Unit,
    private val query: MutableState<String>,
) : () -> Unit {
    /**
     * query.value is read when the tap happens, not when the action was remembered, so the text
     * showing at that moment is what gets passed on.
     */
    override fun invoke() = searchScreenDone(context, close, query.value) {
        workspace.openTask = item.record.id
        openMode("workspace")
    }
}
