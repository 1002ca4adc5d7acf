/*
 * Draws one day of the timetable: the day chips always come first, then either an empty-state
 * panel or a scrolling list. The list is built from the view model's agenda: a summary line, an
 * optional "now" marker before the first class or after the last, and one row per class or free
 * block. The "now" markers appear only when the chosen day equals today. Text goes through tr for
 * translation.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.momentum.account.Agenda
import app.momentum.account.Clock
import app.momentum.design.Momentum
import app.momentum.design.tr

// Index 0 is unused so that the ISO day number (1 = Monday) indexes directly.
private val DAY_NAME = listOf("", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

/** The scrolling spine: every class and every free block, in time order. */
@Composable
private fun DayView(model: TimetableViewModel) {
    val momentum = Momentum.tokens
    DayChips(model)

    val agenda = model.agenda
    // Decides whether the "now" markers may be shown at all.
    val isToday = model.day == model.today

    // When there are no rows, this branch draws the centred empty state and returns early, so the
    // list below always has at least one row.
    if (agenda.rows.isEmpty()) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(momentum.raised),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.EventAvailable,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = momentum.selected,
                )
            }
            // model.day must lie in 1..7 for DAY_NAME; a value above 7 throws.
            Text(
                tr("No classes on {0}", tr(DAY_NAME[model.day])),
                color = momentum.text,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp),
            )
            // The wording depends only on the lead flag and whether a class is selected, not on
            // the day.
            Text(
                // A lead without a class selected sees the university-wide wording.
                tr(
                    if (model.lead && model.classId == null) {
                        "Nothing is timetabled at the university that day."
                    } else {
                        "A free day. Enjoy it."
                    },
                ),
                color = momentum.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        return
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
    ) {
        item(key = "summary") {
            val n = agenda.classes.size
            // The count picks the singular or plural form, so 1 gives "1 class" and 3 gives "3
            // classes".
            val classes = if (n == 1) tr("1 class") else tr("{0} classes", n)
            // Assumes first and last are set whenever rows exist, because both are force-unwrapped
            // here.
            Text(
                "$classes · ${Clock.range(agenda.first!!, agenda.last!!)} · ${tr("{0} of class", dur(agenda.taught))}",
                color = momentum.muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            )
        }
        if (isToday && agenda.beforeFirst) {
            item(key = "now-before") {
                // A missing nextIn is shown as zero minutes.
                NowLine(tr("Now · first class {0}", inMin(agenda.nextIn ?: 0)), model.minute)
            }
        }
        // A class row is keyed by its lesson id and a free row by its start, so Compose can keep
        // each item's state across recompositions.
        items(agenda.rows, key = { r ->
            if (r is Agenda.Class) "c-${r.lesson.id}" else "f-${r.start}"
        }) { r ->
            when (r) {
                is Agenda.Class -> ClassRow(r.lesson, model)
                is Agenda.Free -> FreeRow(r, agenda.rows.getOrNull(agenda.rows.indexOf(r) - 1), model)
            }
        }
        // Only shown when today's classes have all ended.
        if (isToday && agenda.afterLast) {
            item(key = "now-after") { NowLine(tr("Now · classes are over for today"), model.minute) }
        }
    }
}
