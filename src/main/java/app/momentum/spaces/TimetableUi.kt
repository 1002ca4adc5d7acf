/*
 * Provides display helpers for a weekly timetable: day-name lookups, theme-aware accent colours
 * per slot, fixed grid dimensions and localized duration strings. accent and wash share one
 * palette indexed by slot, so a slot keeps its hue across both themes.
 */
package app.momentum.spaces

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import app.momentum.account.UniClass
import app.momentum.design.Momentum
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextAlign
import app.momentum.account.Agenda
import app.momentum.account.Clock
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.ui.draw.alpha
import app.momentum.account.Today
import kotlin.ranges.coerceIn
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.Dp
import kotlin.math.max
import app.momentum.design.readableWidth

// Indexed by ISO day of week (1 = Monday); index 0 is unused.
private val DAY_NAME = listOf("", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
private val DAY_SHORT = listOf("", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

// Accent pairs per slot: first for the light theme, second for the dark theme.
private val ACCENTS = listOf(
    0xFF6740C5 to 0xFFA77BFF, 0xFF00796B to 0xFF4FD1C5, 0xFF1E5BB8 to 0xFF7AB4FF,
    0xFF8A5A00 to 0xFFFFC266, 0xFFB0285A to 0xFFFF8FB3, 0xFF2E7D32 to 0xFF7EDC8A,
    0xFFB04A12 to 0xFFFF9F6B, 0xFF006A78 to 0xFF4FEAFF, 0xFF3949AB to 0xFF9FA8FF,
    0xFF8E24AA to 0xFFE08CF5, 0xFF5D6B00 to 0xFFC6D96B, 0xFF795548 to 0xFFD7B09E,
)

private fun accent(slot: Int, t: MomentumTokens): Color {
    // mod rather than % keeps negative slots in range: slot 13 picks pair 1, slot -1 picks pair
    // 11.
    val p = ACCENTS[slot.mod(ACCENTS.size)]
    return Color(if (t.isDark) p.second else p.first)
}

/** Translucent wash of the slot's accent over the surface. */
private fun wash(slot: Int, t: MomentumTokens): Color =
    accent(slot, t).copy(alpha = if (t.isDark) 0.16f else 0.09f).compositeOver(t.surface)

private val CELL = 104.dp
private val TIME_COL = 64.dp

private val CELL_H = 60.dp
private val HEAD_H = 40.dp

/**
 * Splits minutes into hours and remainder: 45 gives "45 min", 120 gives "2 h", 135 gives "2 h 15
 * min".
 */
@Composable
private fun dur(i: Int): String = if (i < 60) tr("{0} min", i) else if (i % 60 == 0) tr("{0} h", i / 60) else tr("{0} h {1} min", i / 60, i % 60)

/**
 * Same split as dur, phrased as a countdown: 90 gives "in 1 h 30 min".
 */
@Composable
private fun inMin(i: Int): String = if (i < 60) tr("in {0} min", i) else if (i % 60 == 0) tr("in {0} h", i / 60) else tr("in {0} h {1} min", i / 60, i % 60)

/**
 * The full-screen timetable with a week/day switch. Leads with classes can
 * filter the timetable by class.
 */
@Composable
fun TimetableScreen(vm: TimetableViewModel, close: () -> Unit) {
    val tk = Momentum.tokens
    // The system back gesture uses the same close callback as the header's back button, so both
    // ways out behave the same.
    BackHandler(onBack = close)
    // Refreshes the time-dependent state every 30 seconds.
    LaunchedEffect(Unit) {
        // Because the effect is keyed on Unit, the loop starts once when the screen enters
        // composition and is cancelled when it leaves. Since delay runs before tick, the first
        // refresh comes 30 seconds after the screen opens, not at once.
        while (true) {
            delay(30_000)
            vm.tick()
        }
    }
    Column(
        Modifier.fillMaxSize().background(tk.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .readableWidth(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(close, Modifier.size(48.dp)) { backIcon(tk) }
            Column(Modifier.weight(1f)) {
                Text(
                    tr("Timetable"),
                    color = tk.text,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics(mergeDescendants = false) { titleSemantics(this) },
                )
                // With a null role there is no scope text. Any role other than the three named
                // ones falls through to "University admin".
                val scope = vm.role?.let {
                    tr(when (it) {
                        "student" -> "Your classes"
                        "teacher" -> "What you teach"
                        "head" -> "Management"
                        else -> "University admin"
                    })
                }
                // listOfNotNull drops whichever part is missing. For example, org "X" with role
                // "teacher" gives "X · What you teach", an org with no role gives just "X", and
                // neither leaves the subtitle blank.
                val subtitle = listOfNotNull(vm.org?.name, scope).joinToString(" · ")
                Text(
                    subtitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = tk.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Segmented(vm.week) { vm.week = it }
        }

        // Loading wins over error. The error shows only when the model is not loading, and the
        // content only when there is neither.
        if (vm.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tk.selected)
            }
        } else if (vm.error != null) {
            Text(
                vm.error!!,
                color = tk.error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        } else {
            // The picker appears only for leads and only when the model has at least one class to
            // choose from.
            if (vm.lead && vm.classes.isNotEmpty()) {
                // The "All classes" entry is put first with an empty id. Since the selection
                // passed in is classId.orEmpty(), a null classId highlights this entry.
                val choices = listOf(UniClass("", tr("All classes"))) + vm.classes
                Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    ClassPicker(choices, vm.classId.orEmpty()) { vm.classId = it.id.ifEmpty { null } }
                }
            }
            if (vm.week) WeekGrid(vm) else DayView(vm)
        }
    }
}

/*
 * Renders a Day/Week segmented control whose state is owned by the caller, which passes the
 * current mode in and receives taps through the callback; nothing is stored here.
 */


// Pill-shaped Day/Week toggle; the selected segment is highlighted and marked as selected for accessibility.
@Composable
private fun Segmented(week: Boolean, set: (Boolean) -> Unit) {
    val t = Momentum.tokens
    // RoundedCornerShape(50) means 50 percent corners, so the row and each segment are full pills
    // at any height, and the 3.dp padding leaves a rim of the raised colour around the highlighted
    // segment.
    Row(Modifier.clip(RoundedCornerShape(50)).background(t.raised).padding(3.dp)) {
        // Each pair ties the Boolean sent to set to its label: false is Day and true is Week, so
        // week = true makes only the second segment active.
        listOf(false to tr("Day"), true to tr("Week")).forEach { (value, label) ->
            val active = week == value
            // Tapping calls set(value) even on the already active segment, and heightIn keeps each
            // segment at least 40.dp tall.
            Box(
                Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(50)).background(if (active) t.selected else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { set(value) }
                    .semantics { selected = active }
                    .padding(horizontal = 14.dp),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) { Text(label, color = if (active) t.onAction else t.text, style = MaterialTheme.typography.labelLarge) }
        }
    }
}

/*
 * Draws a row of tappable day chips for a timetable, one per entry in model.days, and writes the
 * tapped day back to model.day. Each chip reads the shared model state to pick its colours:
 * model.day decides selection, model.today decides the outline and label, and model.count sets how
 * many dots appear.
 */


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

/*
 * Draws one day of the timetable: the day chips always come first, then either an empty-state
 * panel or a scrolling list. The list is built from the view model's agenda: a summary line, an
 * optional "now" marker before the first class or after the last, and one row per class or free
 * block. The "now" markers appear only when the chosen day equals today. Text goes through tr for
 * translation.
 */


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
                is Agenda.Class -> ClassRow(model, r, agenda)
                is Agenda.Free -> FreeRow(r, isToday && r == agenda.freeNow, agenda.nextIn)
            }
        }
        // Only shown when today's classes have all ended.
        if (isToday && agenda.afterLast) {
            item(key = "now-after") { NowLine(tr("Now · classes are over for today"), model.minute) }
        }
    }
}

/*
 * Draws one row of a vertical timeline: a fixed-width time column, a narrow rail carrying a
 * connecting line and an optional dot, and caller-supplied content in the remaining width. The row
 * takes its height from its tallest child, and the rail stretches to that height. Each row draws
 * its own two line halves, so a stack of rows joins into one line, and lineTop and lineBottom can
 * blank a half where the timeline should end.
 */


/**
 * One row of the timeline rail: a left time column (start + end), a vertical line +
 * dot, and the card content. [dot] null draws no dot. [ring] draws a larger dot
 * filled with the background and outlined in [dot].
 */
@Composable
private fun TimeRail(
    start: String?,
    end: String?,
    dot: Color?,
    ring: Boolean,
    lineTop: Boolean = true,
    lineBottom: Boolean = true,
    content: @Composable () -> Unit,
) {
    val tk = Momentum.tokens
    // height(IntrinsicSize.Min) gives the row a definite height from its children's intrinsic
    // sizes, which the rail's fillMaxHeight and the weight(1f) line segment need in order to
    // stretch.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Left time column.
        Column(
            modifier = Modifier.width(66.dp).padding(top = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Either label may be null on its own; with both null the column stays empty but keeps
            // its 66.dp width, so the rail and content stay in the same place.
            if (start != null) {
                // softWrap = false with maxLines = 1 keeps a time on one line even when it is
                // wider than the 66.dp column.
                Text(start, color = tk.text, style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
            }
            if (end != null) {
                Text(end, color = tk.muted, style = MaterialTheme.typography.labelMedium,
                    softWrap = false, maxLines = 1)
            }
        }
        // Rail: a vertical line behind a dot/segment at the card's top.
        Box(modifier = Modifier.width(22.dp).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            // Line — split into two halves (top/bottom) so a dot at the top of the row
            // sits on a single continuous line. A half is transparent when its line
            // flag is off, so the line doesn't run past the ends of the timeline.
            val lineAlpha = 0.35f
            val lineColor = tk.border.copy(alpha = lineAlpha)
            Column(
                modifier = Modifier.fillMaxHeight().align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This fixed 16.dp top half puts the join of the two halves where the dot sits: a
                // plain dot is padded 11.dp down and is 10.dp tall, so its centre is at 11 + 5 =
                // 16.dp, while a ring is 14.dp tall and centres at 18.dp.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(16.dp)
                        .background(if (lineTop) lineColor else Color.Transparent),
                )
                // weight(1f) gives this half all the row height left below the 16.dp segment.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .weight(1f)
                        .background(if (lineBottom) lineColor else Color.Transparent),
                )
            }
            // The dot is declared after the line column in the same Box, so it is drawn on top of
            // the line.
            if (dot != null) {
                // A ring is filled with the background colour, which hides the line behind it, and
                // its 3.dp border on each side leaves an 8.dp interior.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 11.dp)
                        .size(if (ring) 14.dp else 10.dp)
                        .clip(CircleShape)
                        .background(if (ring) tk.bg else dot)
                        .then(if (ring) Modifier.border(3.dp, dot, CircleShape) else Modifier),
                )
            }
        }
        // Content.
        Box(modifier = Modifier.weight(1f).padding(vertical = 5.dp)) {
            content()
        }
    }
}

/*
 * Builds one timetable row from a class's agenda state and lesson times, passing taps back to the
 * view model.
 */


// Draws one class row in the timetable: its time rail and the content shown beside the rail.
@Composable
internal fun ClassRow(model: TimetableViewModel, c: Agenda.Class, day: Agenda.Day) {
  val t = Momentum.tokens
  val lesson = c.lesson
  // The accent is the class's own colour, resolved against the theme's palette.
  val memberIndex = model.colour(lesson)
  // The same index feeds the accent and the column's slot, so the rail and column use one colour
  // position.
  val accent = accent(memberIndex, t)
  val now = c.state == Agenda.State.Now
  val done = c.state == Agenda.State.Done
  // The current class takes the selection colour on its rail; every other class keeps its accent.
  TimeRail(
    Clock.time(lesson.start), Clock.time(lesson.end), if (now) t.selected else accent, now,
  ) {
    // A finished class is dimmed; the current one shows its progress and what comes next.
    classRowContent(
      dimmed = done, slot = memberIndex, tokens = t, selected = now, accent = accent,
      model = model, lesson = lesson, c = c, day = day,
    )
  }
}

/*
 * Draws one timetable row for a lesson: a coloured accent bar beside a column with the lesson
 * code, its duration, a state tag, the title, the room and teacher, an optional clash warning and,
 * when selected, a progress bar with the time left. All text comes from the model's code, title
 * and teacher lookups. Lesson times are plain minute counts, compared against model.minute for
 * progress and countdowns. The row keeps no state of its own: the caller supplies dimming,
 * selection, slot and accent, and day supplies the next-lesson data.
 */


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

/*
 * Draws small timetable pieces with Compose: an icon-and-text line, a pill-shaped tag, and the row
 * for a free gap in an agenda. All colours come from Momentum.tokens. The free-gap row wraps its
 * pill in TimeRail and switches tint, border, weight and label on now.
 */



/**
 * The icon is decorative (null description) and muted like the text. The leading space spaces the
 * text from the icon, and the text is cut to one line with an ellipsis.
 */
@Composable
private fun Meta(icon: ImageVector, text: String, modifier: Modifier) {
    val t = Momentum.tokens
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), tint = t.muted)
        Text(
            " " + text,
            style = MaterialTheme.typography.bodySmall,
            color = t.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun Tag(text: String, bg: Color, fg: Color) {
    // RoundedCornerShape(50) is in percent, which gives a full pill. clip runs before background,
    // so the fill follows the rounded shape.
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 3.dp),
    ) { Text(text, style = MaterialTheme.typography.labelMedium, color = fg, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

// Free gap between entries; highlighted when it is the current slot.
@Composable
internal fun FreeRow(f: Agenda.Free, now: Boolean, nextIn: Int?) {
    val t = Momentum.tokens
    TimeRail(null, null, if (now) t.selected else null, now) {
        // For the current slot the fill is the selected colour at alpha 0.14 with a 1dp half-alpha
        // border. Otherwise it is the raised colour at 0.7 with no border.
        Box(
            Modifier
                .padding(vertical = 2.dp)
                .clip(RoundedCornerShape(50))
                .background((if (now) t.selected else t.raised).copy(alpha = if (now) 0.14f else 0.7f))
                .then(if (now) Modifier.border(1.dp, t.selected.copy(alpha = 0.5f), RoundedCornerShape(50)) else Modifier)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // The " · next" suffix is added only when nextIn is non-null. A slot that is not
            // current shows its length from f.minutes instead.
            val label = if (now) {
                tr("Now · free until {0}", Clock.time(f.end)) + (if (nextIn != null) " · " + tr("next {0}", inMin(nextIn)) else "")
            } else {
                tr("Free · {0}", dur(f.minutes))
            }
            Text(
                label,
                style = MaterialTheme.typography.labelLarge,
                color = if (now) t.selected else t.muted,
                fontWeight = if (now) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

/*
 * Draws a labelled pill on a TimeRail row for one minute, tinting the rail, pill and text with the
 * theme's selected color.
 */


// The now-line marker drawn on the timetable rail, with its label in a pill.
@Composable
private fun NowLine(text: String, minute: Int) {
    val tokens = Momentum.tokens
    TimeRail(Clock.time(minute), null, tokens.selected, ring = true) {
        // Modifier order matters here: the outer vertical padding spaces the pill, the clip and
        // 14%-alpha background come next, and the inner padding insets the text within that fully
        // rounded shape.
        Box(
            modifier = Modifier
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(50))
                .background(tokens.selected.copy(alpha = .14f))
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            // The text uses the full selected color, so it stands out against the faint tint of
            // the same color behind it.
            Text(text, color = tokens.selected, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Draws a week timetable as a grid. A fixed column of start times sits on the left, and beside it
 * a block of day headers over rows of lesson cells scrolls sideways. Both sides read the same
 * model.grid and size each row with the local rowH, so each time label lines up with its row of
 * cells. The whole grid scrolls vertically as one column, while a single shared horizontal scroll
 * state keeps the header row and the lesson rows moving together. Tapping a lesson hands its day
 * to model.select.
 */


// The weekly timetable grid, with its header row of days and its rows of times and lessons.
// Declared in other parts of the file:
//   private fun Cell(model: TimetableViewModel, lesson: Today.Lesson, onClick: () -> Unit)

@Composable
private fun WeekGrid(model: TimetableViewModel) {
    val tokens = Momentum.tokens
    val grid = model.grid

    // Height of the row that starts at the given time: room for the most lessons any day has in it.
    fun rowH(grid: Agenda.Grid, i: Int): Dp = weekGridRowH(grid, i)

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
                                    Cell(model, lesson) { weekGridLessonClick(model, lesson) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds the week grid's lesson cells and the sizing and tap handling around them. Row height for
 * a time slot comes from the day with the most lessons in that slot. The cell reads its colour
 * key, code, title, current day and current minute from the shared TimetableViewModel. Tapping a
 * cell moves that model back to the day view.
 */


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
    model.day = lesson.day
    model.week = false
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
