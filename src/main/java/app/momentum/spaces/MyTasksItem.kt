/*
 * Draws one clickable card in a lazy list of tasks, showing the task title, the title of the
 * project holding it, its status column label and a due-date chip. The project is found by
 * scanning every project's board for a task with the same record id.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens

internal class MyTasksItem(
    private val items: List<BoardTask>,
    private val tokens: MomentumTokens,
    private val model: WorkspaceViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val mine = items[index]
        // Keyed on model and task, so the click handler is rebuilt only when either changes.
        val openTask = remember(model, mine) { OpenTaskAction(model, mine) }
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(tokens.surface)
                .clickable(onClick = openTask)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column the leftover width, keeping the due chip at its
            // natural size on the right.
            Column(Modifier.weight(1f)) {
                Text(mine.record.title, color = tokens.text, style = MaterialTheme.typography.titleSmall)
                val project =
                    model.projects.orEmpty()
                        .firstOrNull { p -> model.boards[p.id].orEmpty().any { it.record.id == mine.record.id } }
                // The task's status must appear in COLUMNS, since first throws when nothing
                // matches.
                val column = COLUMNS.first { it.first == mine.record.status }
                Text(
                    "${project?.title ?: ""} · ${column.second}",
                    color = tokens.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            DueChip(mine.meta.due, dark = false)
        }
    }
}
