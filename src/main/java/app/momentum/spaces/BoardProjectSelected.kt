/*
 * Callback that selects a project: it stores the project's id on the workspace, then asks the
 * workspace to load that project's board.
 */
package app.momentum.spaces

import app.momentum.account.ModeRecord

internal class BoardProjectSelected(
        private val ws: WorkspaceViewModel,
        private val project: ModeRecord,
    ) : () -> Unit {
        override fun invoke() {
            ws.project = project.id
            ws.loadBoard(project.id)
        }
    }
