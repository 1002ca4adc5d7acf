/*
 * Draws a row of tappable day chips for a timetable, one per entry in model.days, and writes the
 * tapped day back to model.day. Each chip reads the shared model state to pick its colours:
 * model.day decides selection, model.today decides the outline and label, and model.count sets how
 * many dots appear.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/**
 * The first entry pads index 0, so a day number from 1 (Monday) to 7 (Sunday) indexes its name
 * directly; any other day value makes the lookup throw.
 */
private val DAY_NAME = listOf("", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
private val DAY_SHORT = listOf("", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

@Composable
private fun DayChips(model: TimetableViewModel) {
    val t = Momentum.tokens
    // The IntrinsicSize.Min height combined with fillMaxHeight on every chip makes all chips as
    // tall as the tallest one, so the extra "Today" line does not make one chip stand out.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        model.days.forEach { day ->
            val selected = model.day == day
            val isToday = day == model.today
            val count = model.count(day)
            // Weight 1f splits the width equally between chips. Clip comes before background and
            // clickable so the fill and the touch ripple follow the rounded shape. The outline is
            // only drawn on an unselected today chip because the selected fill already uses the
            // same colour.
            val chipModifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(16.dp))
                .background(if (selected) t.selected else t.surface)
                .then(if (isToday && !selected) Modifier.border(1.5.dp, t.selected, RoundedCornerShape(16.dp)) else Modifier)
                .clickable { model.day = day }
                .semantics {
                    // The receiver prefix is needed because the local val selected hides the
                    // semantics property of the same name.
                    this.selected = selected
                    contentDescription = DAY_NAME[day]
                }
                .padding(vertical = 8.dp)
            Column(chipModifier, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    tr(DAY_SHORT[day]),
                    color = if (selected) t.onAction else t.text,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                // The fixed 6dp height keeps the day labels aligned whether a chip shows a dash,
                // dots or nothing.
                Row(Modifier.height(6.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    if (count == 0) {
                        // Placeholder dash for days with a count of zero.
                        Box(Modifier.size(width = 10.dp, height = 2.dp).align(Alignment.CenterVertically).background((if (selected) t.onAction else t.muted).copy(alpha = 0.5f)))
                    }
                    // Dots are capped at four: a count of 2 shows two dots, and a count of 7 still
                    // shows four.
                    repeat(minOf(count, 4)) {
                        Box(Modifier.size(5.dp).clip(CircleShape).background(if (selected) t.onAction else t.selected))
                    }
                }
                if (isToday) {
                    Text(
                        tr("Today"),
                        modifier = Modifier.padding(top = 2.dp),
                        color = if (selected) t.onAction else t.selected,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
