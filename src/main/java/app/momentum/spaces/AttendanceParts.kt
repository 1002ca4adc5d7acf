package app.momentum.spaces

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import app.momentum.account.Attendance
import app.momentum.account.UniClass
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// Shared pieces of the attendance cards: a mark's colour, icon and label, and the percentage.

/** Colour of a mark: present green, absent red, late amber, excused muted. */
internal fun statusColor(status: String, tokens: MomentumTokens): Color = when (status) {
    "present" -> tokens.success
    "absent" -> tokens.error
    "late" -> tokens.warning
    else -> tokens.muted
}

/** Icon of a mark, so the state never rests on colour alone. */
internal fun stateIcon(status: String): ImageVector = when (status) {
    "present" -> Icons.Outlined.CheckCircle
    "absent" -> Icons.Outlined.Cancel
    "late" -> Icons.Outlined.Schedule
    else -> Icons.Outlined.Info
}

/** Untranslated label of a mark; callers pass it through tr. */
internal fun label(status: String): String = when (status) {
    "present" -> "Present"
    "absent" -> "Absent"
    "late" -> "Late"
    "excused" -> "Excused"
    else -> status
}

/** Up to two initials from a name: "Asha Rao" gives "AR". */
internal fun initials(name: String): String =
    name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }

/** The attendance percentage, red below the 75% line; a dash while nothing is marked. */
@Composable
internal fun Percent(summary: Attendance.Summary, big: Boolean) {
    val tokens = app.momentum.design.Momentum.tokens
    Text(
        summary.percent?.let { "$it%" } ?: "—",
        color = if (summary.short) tokens.error else tokens.text,
        style = if (big) MaterialTheme.typography.titleLarge else MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Reads a class card's name and percentage as one sentence. */
internal fun SemanticsPropertyReceiver.attendanceSemantics(uc: UniClass, summary: Attendance.Summary) {
    contentDescription = summary.percent?.let { tr("{0}: {1}% attendance", uc.name, it) }
        ?: tr("{0}: no classes marked yet", uc.name)
}
