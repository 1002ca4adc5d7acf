/*
 * Builds the week grid's lesson cells and the sizing and tap handling around them. Row height for
 * a time slot comes from the day with the most lessons in that slot. The cell reads its colour
 * key, code, title, current day and current minute from the shared TimetableViewModel. Tapping a
 * cell moves that model back to the day view.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.momentum.account.Agenda
import app.momentum.account.Clock
import app.momentum.account.Today
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
import kotlin.math.max

/**
 * Timetable screens: a day view and a week grid of lesson cells.
 */
private val DAY_NAME =
    listOf("", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

/**
 * Used both as each cell's fixed height and in the row-height sum, so the two must stay equal or
 * stacked cells overflow or leave gaps.
 */
private val CELL_H = 60.dp
/**
 * Cells are keyed by (day, slot) pairs. grid.days must be non-empty, because maxOf throws on an
 * empty collection. For example, two lessons in the fullest day give 60·2 + 3 + 4 = 127 dp. An
 * empty slot still counts as one, giving 64 dp.
 */
private fun weekGridRowH(grid: Agenda.Grid, i: Int): Dp {
    val n = max(grid.days.maxOf { grid.cells[it to i]?.size ?: 0 }, 1)
    return CELL_H * n + 3.dp * (n - 1) + 4.dp // cell heights and the 3 dp gaps between them, plus 4 dp
}

/**
 * Selects the lesson's day and then turns week mode off, so the day view opens on that day.
 */
private fun weekGridLessonClick(model: TimetableViewModel, lesson: Today.Lesson) {
    model.setDay(lesson.day)
    model.setWeek(false)
}

// A lesson cell in the week grid: a tinted card with an accent rail, the module code
// (with the room trailing when there is one), then the title and the end time, each on
// a single line with ellipsis. Tapping opens the lesson's day. The border marks a
// lesson happening right now.
@Composable
private fun Cell(model: TimetableViewModel, lesson: Today.Lesson, onClick: () -> Unit) {
    val t = Momentum.tokens
    // One colour key feeds both the strong accent and the soft background wash, keeping the two
    // paired.
    val key = model.colour(lesson)
    val accent = accent(key, t)
    // Start is inclusive and end is exclusive, so a lesson ending at 10:00 is no longer marked at
    // 10:00 and back-to-back lessons are never outlined together.
    val now = lesson.day == model.today &&
        lesson.start <= model.minute && model.minute < lesson.end
    // Clipping comes before background and clickable, so the wash and the press ripple both take
    // the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CELL_H)
            .clip(RoundedCornerShape(10.dp))
            .background(wash(key, t))
            .then(
                if (now) Modifier.border(2.dp, t.selected, RoundedCornerShape(10.dp))
                else Modifier
            )
            .clickable(onClickLabel = tr("Open this day"), onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Spoken as one: weekday and time, then the code, the title and the room.
                contentDescription = DAY_NAME[lesson.day] + " " + Clock.range(lesson.start, lesson.end) + ", " +
                    model.code(lesson) + " " + model.title(lesson) +
                    ", " + lesson.room
            }
    ) {
        // The color as an accent — the rail carries it, the wash stays quiet.
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    model.code(lesson), color = accent, style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                )
                // The separator and room are added only when the room has visible text.
                if (lesson.room.isNotBlank()) {
                    Text(
                        " · " + lesson.room, color = t.muted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text(
                model.title(lesson), color = t.text,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Only the end time is shown, after a dash. The start is left to the grid row the cell
            // sits in.
            Text(
                "–" + Clock.time(lesson.end), color = t.muted,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
