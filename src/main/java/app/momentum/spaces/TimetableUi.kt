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
