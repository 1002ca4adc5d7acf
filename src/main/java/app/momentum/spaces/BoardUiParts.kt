package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.TaskMeta
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The board's columns in order: (status, label). A new task starts in "todo". */
internal val COLUMNS = listOf(
    "todo" to "To do",
    "doing" to "Doing",
    "review" to "In review",
    "done" to "Done",
)

/** A task's due date as a small chip, in the warning colour once it has passed; nothing when undated. */
@Composable
internal fun DueChip(due: LocalDate?, dark: Boolean) {
    due ?: return
    val t = Momentum.tokens
    val late = due.isBefore(LocalDate.now())
    val ink = when {
        late -> t.warning
        dark -> t.onAction
        else -> t.muted
    }
    Text(
        tr("Due {0}", due.format(DateTimeFormatter.ofPattern("d MMM"))),
        color = ink,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (dark) t.action else t.raised)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/**
 * One task on the board: title, description (unless [compact]), assignee and due date; a tap
 * opens it. Its menu moves it to another column, and a task not yet in review or done can be
 * sent for review. Outside [compact] a short comment can be posted from the card.
 */
@Composable
internal fun BoardCard(
    task: BoardTask,
    ws: WorkspaceViewModel,
    names: Map<String, String>,
    compact: Boolean,
    onOpen: () -> Unit,
    onStatus: (String) -> Unit,
    onSubmitReview: () -> Unit,
    onComment: (String) -> Unit,
) {
    val t = Momentum.tokens
    val meta = task.meta
    var menu by remember { mutableStateOf(false) }
    var comment by remember(task.record.id) { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(t.surface)
            .clickable(onClickLabel = tr("Open"), onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                task.record.title,
                color = t.text,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Box {
                TextButton(onClick = { menu = true }, enabled = !ws.busy, modifier = Modifier.heightIn(min = 44.dp)) {
                    Text(tr(COLUMNS.firstOrNull { it.first == task.record.status }?.second ?: statusLabel(task.record.status)), color = t.selected)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    COLUMNS.filter { it.first != task.record.status }.forEach { (status, label) ->
                        DropdownMenuItem(
                            text = { Text(tr("Move to {0}", tr(label))) },
                            onClick = {
                                menu = false
                                onStatus(status)
                            },
                        )
                    }
                }
            }
        }
        if (!compact) {
            TaskMeta.description(task.record.body).takeIf { it.isNotBlank() }?.let {
                Text(it, color = t.muted, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val who = meta.assigneeId?.let { names[it] } ?: meta.assigneeName
            Text(
                who ?: tr("Unassigned"),
                color = t.muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            val comments = task.comments.count { !TaskMeta.isActivity(it.body) }
            if (comments > 0) Text(tr("{0} comments", comments), color = t.muted, style = MaterialTheme.typography.labelMedium)
            DueChip(meta.due, dark = false)
        }
        if (task.record.status != "review" && task.record.status != "done") {
            TextButton(onClick = onSubmitReview, enabled = !ws.busy, modifier = Modifier.heightIn(min = 44.dp)) {
                Text(tr("Send for review"), color = t.selected)
            }
        }
        if (!compact) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    placeholder = { Text(tr("Comment")) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = {
                        onComment(comment.trim())
                        comment = ""
                    },
                    enabled = comment.isNotBlank(),
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(tr("Send"), color = t.selected) }
            }
        }
    }
}

/** A compact board card whose actions go straight to the workspace model. */
@Composable
internal fun TaskCard(task: BoardTask, ws: WorkspaceViewModel, names: Map<String, String>) {
    BoardCard(
        task,
        ws,
        names,
        compact = true,
        onOpen = { ws.openTask = task.record.id },
        onStatus = { ws.move(task, it) },
        onSubmitReview = { ws.move(task, "review") },
        onComment = { ws.comment(task, it) },
    )
}
