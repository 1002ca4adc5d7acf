/*
 * Renders one coursework entry inside a lazy list. It shows a title, a line with the class and due
 * or hand-in text, an optional grade and feedback and, when expanded, the description, the
 * submitted content and a hand-in control. Expansion is shared through openDelegate, which holds
 * the id of the open item, so opening one row replaces whichever row was open before. The group
 * decides several colours and whether the hand-in control still appears after a submission.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import app.momentum.account.Coursework
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

@Composable
fun LazyItemScope.ItemContent(
    items: List<Coursework.Item>,
    openDelegate: MutableState<String>,
    tokens: MomentumTokens,
    group: Coursework.Group,
    model: CourseworkViewModel,
    index: Int,
) {
    // index must be a valid position in items, or this lookup throws.
    val item = items[index]
    // Every row compares the same shared id with its own, so changing that id recomposes the
    // previously open row as closed.
    val open = openDelegate.value == item.a.id

    Box16 {
        // The click label follows the current state, so accessibility services announce Close for
        // an expanded row and Open otherwise.
        val semantics = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = tr(if (open) "Close" else "Open")) {
                // Tapping an open item closes it, otherwise this item becomes the open one
                openDelegate.value = if (open) "" else item.a.id
            }

        Row(semantics, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    item.a.title,
                    color = tokens.text,
                    style = MaterialTheme.typography.titleSmall,
                )

                val m = item.mine

                // Without a submission the text comes from dueText. With one, it shows the hand-in
                // date formatted with DUE_FMT, plus a late marker when Coursework.late reports it.
                val due = if (m == null) {
                    dueText(item.a, model)
                } else {
                    tr(
                        "Handed in {0}",
                        Coursework.handedInOn(m).format(DUE_FMT),
                    ) + if (Coursework.late(item.a, m)) " · " + tr("late") else ""
                }

                // Keeps only the class name before the first " · ", so "Biology · Room 4" becomes
                // "Biology", and a name without it stays whole. Overdue items use the error
                // colour.
                Text(
                    "${item.a.className.substringBefore(" · ")} · $due",
                    color = if (group == Coursework.Group.Overdue) tokens.error else tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The grade shows only when a submission exists and has a grade. The weighted column
            // takes the remaining width.
            item.mine?.grade?.let { withGrade ->
                Text(
                    withGrade,
                    color = tokens.success,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Feedback sits outside the clickable row, so it shows even when collapsed. In the Redo
        // group it uses the warning colour.
        item.mine?.feedback?.let {
            Text(
                tr("Feedback: {0}", it),
                color = if (group == Coursework.Group.Redo) tokens.warning else tokens.text,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // A blank description is skipped, and the submitted content is cut to four lines with an
        // ellipsis.
        if (open) {
            if (item.a.description.isNotBlank()) {
                Text(
                    item.a.description,
                    color = tokens.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item.mine?.let {
                Text(
                    tr("You handed in: {0}", it.content),
                    color = tokens.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Offered when nothing is handed in yet, or in the Redo group even after a submission.
            if (
                item.mine == null ||
                group == Coursework.Group.Redo
            ) {
                HandIn(model, item)
            }
        }
    }
}
