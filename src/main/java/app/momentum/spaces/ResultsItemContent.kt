/*
 * Renders one item of a lazy results list. The index picks a semester, and semesterPanelContent
 * draws it inside a Panel as its name, a summary line and one row per course.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.momentum.account.Results
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

class ResultsItemContent(private val items: List<Results.Semester>, private val tokens: MomentumTokens) {
    @Composable
    operator fun invoke(lazy: LazyItemScope, i: Int) {
        // Throws if i is outside the list, so the item count must match items.size.
        val semester = items[i]
        Panel { semesterPanelContent(semester, tokens) }
    }
}

/** One semester's panel: its name, SGPA and credits, then each course's grade and result. */
@Composable
internal fun semesterPanelContent(semester: Results.Semester, tokens: MomentumTokens) {
    Text(semester.name, color = tokens.text, style = MaterialTheme.typography.titleMedium)
    // SGPA is rounded to two decimals (8.456 shows as 8.46) and fills the first slot, followed by
    // earned and total credits.
    Text(
        tr("SGPA {0} · {1} of {2} credits", "%.2f".format(semester.sgpa), semester.earned, semester.credits),
        color = tokens.muted, style = MaterialTheme.typography.bodySmall,
    )
    semester.courses.forEach { c ->
        // The same wording as the grade sheet: passed first, then "Ab" as absent, else fail.
        val result = when {
            c.passed -> tr("Pass")
            c.letter == "Ab" -> tr("Absent")
            else -> tr("Fail")
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the course name the spare width, which pushes the grade and result
            // to the row's end.
            Text(c.marks.course, Modifier.weight(1f), color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            Text("${c.letter} · ${c.points}", color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            // A passed course shows its result in the muted colour; absent and failed results use
            // the error colour.
            Text(
                "  $result", color = if (c.passed) tokens.muted else tokens.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
