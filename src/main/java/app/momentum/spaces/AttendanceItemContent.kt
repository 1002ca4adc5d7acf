/*
 * Renders one attendance card per class inside a lazy list, chosen by its position in items. The
 * invoke operator takes a class and its marks, derives a summary through Attendance.summary, then
 * shows the name and percentage, a progress bar, a status sentence and the counts. A MutableState
 * shared by every card holds the id of the single class whose history is expanded, so opening one
 * card closes whichever was open.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.Attendance
import app.momentum.account.UniClass
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * openState is shared by all cards built from this instance; null means no card is expanded.
 */
internal class AttendanceItemContent(private val items: List<Pair<UniClass, List<Attendance.Mark>>>, private val tokens: MomentumTokens, private val openState: MutableState<String?>)
{
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int)
  {
    // index must lie within items, or this indexing throws.
    val (uc, marks) = items[index]
    val summary = Attendance.summary(marks)
    Column(
      Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(20.dp))
        .background(tokens.surface).padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      Row(Modifier.semantics(mergeDescendants = true) { attendanceSemantics(uc, summary) },
        verticalAlignment = Alignment.CenterVertically) {
        Text(uc.name, Modifier.weight(1f), color = tokens.text, style = MaterialTheme.typography.titleSmall)
        Percent(summary, true)
      }
      // A null percent shows an empty bar; a percent of 80 becomes 0.8 progress.
      LinearProgressIndicator(
        { (summary.percent ?: 0) / 100f },
        color = if (summary.short) tokens.error else tokens.success,
        trackColor = tokens.raised, modifier = Modifier.fillMaxWidth(),
      )
      // Plain-language status: what the 75% rule means for this class.
      // Colour never carries it alone; it sits in muted or error text.
      val status = when
      {
        // This branch is checked first, so a class with nothing held never reaches the shortfall
        // or miss-allowance wording.
        summary.held == 0 -> tr("No classes marked yet.")
        // A recovery count of exactly one gets its own singular sentence rather than the numbered
        // template.
        summary.short -> if (summary.toRecover == 1) tr("Below 75%: attend the next class to get back to 75%.")
        else tr("Below 75%: attend the next {0} classes to get back to 75%.", summary.toRecover)
        // canMiss of zero warns before the one and many cases, which only phrase how many absences
        // remain.
        summary.canMiss == 0 -> tr("Exactly at the limit: don't miss the next class.")
        summary.canMiss == 1 -> tr("You can miss 1 more and stay at 75%.")
        else -> tr("You can miss {0} more and stay at 75%.", summary.canMiss)
      }
      Text(status, color = if (summary.short) tokens.error else tokens.muted, style = MaterialTheme.typography.bodyMedium)
      // The excused segment is appended only when at least one excused mark exists.
      Text(tr("{0} attended · {1} absent · {2} late", summary.attended, summary.absent, summary.late) +
           if (summary.excused > 0) " · " + tr("{0} excused", summary.excused) else "",
        color = tokens.muted, style = MaterialTheme.typography.bodySmall)
      // Per-class history: the latest 30 marks, most recent first,
      // status as icon + label so the outcome is not shown by colour alone.
      if (marks.isNotEmpty())
      {
        // Tapping an open card writes null and tapping a closed one writes its id, replacing any
        // other open id.
        val open = openState.value == uc.id
        val toggleCd = tr(if (open) "Hide details" else "Details")
        Text(
          toggleCd, Modifier.clip(RoundedCornerShape(8.dp))
            .clickable { openState.value = if (open) null else uc.id }
            .heightIn(min = 44.dp).padding(vertical = 12.dp),
          color = tokens.selected, style = MaterialTheme.typography.labelLarge,
        )
        // Marks are ordered by comparing their date values as stored, so reading order depends on
        // that format.
        if (open) marks.sortedByDescending { it.date }.take(30).forEach { m ->
          Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no description because the label text beside it states the status.
            Icon(stateIcon(m.status), contentDescription = null,
              tint = statusColor(m.status, tokens), modifier = Modifier.size(16.dp))
            // Dates that LocalDate.parse accepts are reformatted as weekday, day and month in the
            // default locale; any parse failure shows the raw string.
            val d = runCatching {
              java.time.LocalDate.parse(m.date).format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM"))
            }.getOrDefault(m.date)
            // Present marks use normal text colour, while every other status is tinted by
            // statusColor.
            Text(" $d · " + tr(label(m.status)),
              color = if (m.status == "present") tokens.text else statusColor(m.status, tokens),
              style = MaterialTheme.typography.bodyMedium)
          }
        }
      }
    }
  }
}
