/*
 * Draws one timetable row for a lesson: a coloured accent bar beside a column with the lesson
 * code, its duration, a state tag, the title, the room and teacher, an optional clash warning and,
 * when selected, a progress bar with the time left. All text comes from the model's code, title
 * and teacher lookups. Lesson times are plain minute counts, compared against model.minute for
 * progress and countdowns. The row keeps no state of its own: the caller supplies dimming,
 * selection, slot and accent, and day supplies the next-lesson data.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Agenda
import app.momentum.account.Today
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
import kotlin.ranges.coerceIn

@Composable
private fun classRowContent(
    dimmed: Boolean, slot: Int, tokens: MomentumTokens,
    selected: Boolean, accent: Color,
    model: app.momentum.spaces.TimetableViewModel,
    lesson: Today.Lesson,
    c: Agenda.Class, day: Agenda.Day,
) {
    // Dimmed rows are drawn at 0.55 alpha. The selection border reuses the same 18dp shape as the
    // clip, so it follows the rounded corners.
    Row(
        Modifier.fillMaxWidth().alpha(if (dimmed) 0.55f else 1f)
            .clip(RoundedCornerShape(18.dp)).background(wash(slot, tokens))
            .then(if (selected) Modifier.border(2.dp, tokens.selected, RoundedCornerShape(18.dp)) else Modifier)
            .height(IntrinsicSize.Min),
    ) {
        Box(Modifier.width(5.dp).fillMaxHeight().background(accent))
        Column(
            Modifier.weight(1f).padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(model.code(lesson), color = accent, fontWeight = FontWeight.Bold,
                    maxLines = 1, style = MaterialTheme.typography.labelLarge)
                // The duration label takes the remaining weight, so the state tag is pushed to the
                // row's end.
                Text("  ·  " + dur(lesson.end - lesson.start), Modifier.weight(1f),
                    color = tokens.muted, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                // Only the Now, Next and Done states get a tag. Any other state shows nothing.
                when (c.state) {
                    Agenda.State.Now -> Tag(tr("Now"), tokens.selected, tokens.onAction)
                    Agenda.State.Next -> Tag(
                        tr("Next") + " · " + inMin(day.nextIn ?: 0),
                        tokens.selected.copy(alpha = 0.16f), tokens.selected,
                    )
                    Agenda.State.Done -> Tag(tr("Done"), tokens.raised, tokens.muted)
                    else -> Unit
                }
            }
            Text(model.title(lesson), color = tokens.text, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            // A teacher sees their own lessons marked as "You".
            val who = model.teacher(lesson)?.let { if (model.role == "teacher") tr("You") else it }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                if (lesson.room.isNotBlank()) {
                    Meta(Icons.Outlined.Place, lesson.room, Modifier)
                }
                // fill = false lets the teacher name shrink beside the room when space runs short,
                // without stretching to fill the row.
                if (who != null) Meta(Icons.Outlined.Person, who, Modifier.weight(1f, fill = false))
            }
            // Clash warning is hidden for a lead unless a class is selected.
            if (c.clash && (!model.lead || model.classId != null)) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.WarningAmber, null, Modifier.size(16.dp), tint = tokens.warning)
                Text(" " + tr("Overlaps another class"), color = tokens.warning,
                    style = MaterialTheme.typography.labelMedium)
            }
            if (selected) {
                // remaining can be negative once model.minute passes the lesson end.
                val remaining = lesson.end - model.minute
                // f is the elapsed fraction, clamped to 0..1. For a lesson from 540 to 600 at
                // minute 555, f = 15/60 = 0.25 and remaining = 45.
                val f = ((model.minute - lesson.start).toFloat() / (lesson.end - lesson.start)).coerceIn(0f, 1f)
                Box(Modifier.fillMaxWidth().padding(top = 6.dp).height(5.dp)
                    .clip(RoundedCornerShape(50)).background(tokens.selected.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The inner bar fills fraction f of the faint full-width track behind it.
                    Box(Modifier.fillMaxWidth(f).fillMaxHeight()
                        .clip(RoundedCornerShape(50)).background(tokens.selected))
                }
                // The next-lesson part is added only when day.next is non-null. Its countdown is
                // measured from the current minute to that lesson's start.
                Text(tr("{0} left", dur(remaining)) +
                    (day.next?.let { " · " + tr("Next: {0} {1}", model.code(it), inMin(it.start - model.minute)) } ?: ""),
                    color = tokens.text, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
