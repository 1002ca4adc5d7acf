/*
 * Draws a week timetable as a grid. A fixed column of start times sits on the left, and beside it
 * a block of day headers over rows of lesson cells scrolls sideways. Both sides read the same
 * model.grid and size each row with the local rowH, so each time label lines up with its row of
 * cells. The whole grid scrolls vertically as one column, while a single shared horizontal scroll
 * state keeps the header row and the lesson rows moving together. Tapping a lesson hands its day
 * to model.select.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.momentum.account.Agenda
import app.momentum.account.Clock
import app.momentum.design.Momentum
import app.momentum.design.tr

// The weekly timetable grid, with its header row of days and its rows of times and lessons.
// Declared in other parts of the file:
//   private fun Cell(model: TimetableViewModel, lesson: Today.Lesson, onClick: () -> Unit)

private val DAY_SHORT: List<String> = listOf("", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * Width of every day column, used by both the header boxes and the lesson columns so the two stay
 * aligned.
 */
private val CELL = 104.dp

private val TIME_COL = 64.dp

private val HEAD_H = 40.dp

@Composable
private fun WeekGrid(model: TimetableViewModel) {
    val tokens = Momentum.tokens
    val grid = model.grid

    // Height of the row that starts at the given time.
    fun rowH(grid: Agenda.Grid, i: Int): Dp {
        val s = grid.starts[i]
        val e = grid.ends[i]
        val l = grid.lunchEnd
        // The row is cut at lunchEnd only when lunchEnd falls after the start and no later than
        // the end. For example, s 720, e 800 and l 760 give 40; without that lunchEnd the result
        // would be 80.
        val height = if (l > s && l <= e) l - s else e - s
        // Floors the span at 30, then scales it by 3/4 in integer arithmetic. A span of 50 gives
        // 37 dp, and any span under 30 gives 22 dp.
        return (height.coerceAtLeast(30) * 3 / 4).dp
    }

    // Returns early with a message when there are no times, so nothing below has to handle an
    // empty grid.
    if (grid.times.isEmpty()) {
        Text(
            tr("No timetable yet."),
            modifier = Modifier.padding(24.dp),
            color = tokens.muted,
        )
        return
    }

    // Shared by the day header row and the lesson rows so they scroll sideways together.
    val state = rememberScrollState()
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 32.dp),
    ) {
        Text(
            tr("Swipe sideways for every day. Tap a class to see its day."),
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(modifier = Modifier.padding(start = 12.dp)) {
            Column(modifier = Modifier.width(TIME_COL)) {
                // Equals the header row's height plus its 4 dp bottom padding, so the first time
                // label sits level with the first lesson row.
                Spacer(Modifier.height(HEAD_H + 4.dp))
                for (t in grid.times) {
                    // Uses the same rowH as the lesson row for this time, which keeps each label
                    // beside its cells.
                    Box(
                        modifier =
                            Modifier
                                .height(rowH(grid, t))
                                .padding(top = 10.dp),
                    ) {
                        Text(
                            Clock.time(t),
                            color = tokens.muted,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            // Only this column scrolls sideways, so the time column stays pinned at the left while
            // days move.
            Column(
                modifier =
                    Modifier
                        .horizontalScroll(state)
                        .padding(end = 12.dp),
            ) {
                Row(modifier = Modifier.padding(bottom = 4.dp)) {
                    // Each day number indexes DAY_SHORT directly, so slot 0 there is blank and
                    // days 1 to 7 map to Mon through Sun.
                    for (d in grid.days) {
                        val isToday = d == model.today
                        Box(
                            modifier =
                                Modifier
                                    .width(CELL)
                                    .height(HEAD_H)
                                    .padding(horizontal = 2.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (isToday) tokens.selected else tokens.surface),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A positive lesson count is appended after two spaces; a count of
                            // zero shows the day name alone.
                            val count = model.count(d)
                            Text(
                                tr(DAY_SHORT[d]) + (if (count > 0) "  $count" else ""),
                                color = if (isToday) tokens.onAction else tokens.text,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
                for (t in grid.times) {
                    Row(
                        modifier =
                            Modifier
                                .height(rowH(grid, t))
                                .padding(vertical = 2.dp),
                    ) {
                        for (d in grid.days) {
                            // Cells are looked up by the (day, time) pair, and a missing key is
                            // treated as a slot with no lessons.
                            val lessons = grid.cells[d to t] ?: emptyList()
                            Column(
                                modifier =
                                    Modifier
                                        .width(CELL)
                                        .fillMaxHeight()
                                        .padding(horizontal = 2.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                // Empty slots get a faint rounded placeholder filling the cell, so
                                // the grid still reads as a full week.
                                if (lessons.isEmpty()) {
                                    Box(
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                                .fillMaxHeight()
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(tokens.raised.copy(alpha = 0.35f)),
                                    )
                                }
                                // Several lessons in one slot stack vertically with 3 dp between
                                // them and share the row height.
                                for (lesson in lessons) {
                                    // Tapping any lesson selects the day taken from the lesson
                                    // itself rather than from the column loop.
                                    Cell(model, lesson) { model.select(lesson.day) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
