/*
 * Draws the full-screen timetable from a TimetableViewModel. The screen reads the model's fields
 * and reports user actions back through onWeekChanged, onClassSelected and tick, so what it shows
 * follows whatever state the model exposes. The header holds a back button, the title, a subtitle
 * and the week/day switch. Below it the screen shows a spinner, an error line or the content. The
 * content is an optional class picker followed by either WeekGrid or DayView.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.momentum.account.UniClass
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlinx.coroutines.delay

/** A two-option switch between the week grid and the day view. */
@Composable
private fun Segmented(week: Boolean, onChange: (Boolean) -> Unit) {
    val tk = Momentum.tokens
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(tk.surfaceHigh)
            .border(1.dp, tk.stroke, RoundedCornerShape(10.dp))
            .padding(3.dp),
    ) {
        @Composable
        fun seg(label: String, active: Boolean, on: () -> Unit) {
            Box(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .background(if (active) tk.selected.copy(alpha = 0.28f) else Color.Transparent)
                    .toggleable(active, true, Role.Switch) { on() }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (active) tk.text else tk.muted,
                    fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // The two segments take week and !week, so exactly one of them is active at any time.
        seg(tr("Week"), week) { onChange(true) }
        seg(tr("Day"), !week) { onChange(false) }
    }
}

/**
 * Lists the selected day's lessons as cards, or explains why there are none.
 */
@Composable
private fun DayView(model: TimetableViewModel) {
    val lessons = model.lessonsForSelectedDay()
    // The empty-state checks run in order: first whether there is a current week, then whether
    // there are any lessons at all, and only then is the day itself reported as empty.
    if (lessons.isEmpty()) {
        Text(
            if (model.currentWeekId == null) {
                tr("The academic term has not started yet.")
            } else if (model.lessons.isEmpty()) {
                tr("No sessions on the timetable yet.")
            } else {
                tr("No sessions this day.")
            },
            color = Momentum.tokens.muted,
            modifier = Modifier.padding(24.dp),
        )
    } else {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying rows by lesson id keeps each card's state attached to its lesson when the
            // list changes. The ids must be unique within the day, because LazyColumn rejects
            // duplicate keys.
            items(lessons, key = { it.id }) { lesson -> SlotCard(model, lesson) }
        }
    }
}
