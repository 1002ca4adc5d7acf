package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.momentum.account.ModeRecord

/**
 * Board: one project Pill per project record, selected when it is the
 * workspace's current project.
 */
private fun boardPillContent(
    items: List<Any?>,
    ws: WorkspaceViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val record = items[index] as ModeRecord
    Pill(
        record.title,
        ws.project == record.id,
        remember(ws, record) { BoardProjectSelected(ws, record) },
    )
}
