package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * Implements the composable (LazyItemScope, Int) function type, so an instance can be passed where
 * a lazy list expects item content.
 */
class BoardColumnItem(
    private val items: List<Pair<String, String>>,
    private val tasks: List<BoardTask>,
    private val t: MomentumTokens,
    private val ws: WorkspaceViewModel,
    private val names: Map<String, String>,
    private val newTask: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // p2 indexes items directly, so the lazy list's item count must not exceed items.size.
        val (status, label) = items[p2]
        // Ordered by due date (undated last), with the newest update breaking ties; a status with
        // no tasks still draws its header with a count of 0.
        val list = tasks.filter { it.record.status == status }.sortedWith(compareBy(BoardDueDateKey, BoardUpdatedDescending))
        // Clip comes before background so the translucent fill follows the rounded corners.
        // Padding comes after it, so it insets the content inside the fill.
        Column(
            modifier = Modifier
                .width(290.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(20.dp))
                .background(t.raised.copy(alpha = 0.6f))
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 1f weight gives the title the spare row width and pushes the count to the
                // end. Heading semantics marks it as a heading for accessibility services.
                Text(
                    text = tr(label),
                    style = MaterialTheme.typography.titleSmall,
                    color = t.text,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
                // The count comes from the same filtered list as the cards, so it always matches
                // the number of cards drawn.
                Text(list.size.toString(), style = MaterialTheme.typography.labelLarge, color = t.muted)
            }
            if (status == "todo") {
                // heightIn keeps the button's touch target at least 44dp tall. The label
                // composable is invoked inside the button's RowScope.
                TextButton(onClick = BoardOpenNewTask(newTask), modifier = Modifier.heightIn(min = 44.dp)) {
                    BoardAddTaskLabel(t)(this)
                }
            }
            // The card's review callback moves a task to "review" whatever its current status is.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp),
            ) {
                // Keyed by record id, so ids must be unique within a column, since LazyColumn
                // rejects duplicate keys.
                items(
                    list,
                    key = { it.record.id },
                ) { task ->
                    BoardCard(
                        task,
                        ws,
                        names,
                        compact = false,
                        onOpen = { ws.openTask = task.record.id },
                        onStatus = { ws.move(task, it) },
                        onSubmitReview = { ws.move(task, "review") },
                        onComment = { ws.comment(task, it) },
                    )
                }
            }
        }
    }
}
