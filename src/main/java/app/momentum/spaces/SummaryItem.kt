/*
 * Draws one person's attendance cell in the Summary list from a list index. The index picks a
 * person from items, and the person's userId is looked up in vm.register to get a status string.
 * That status sets the avatar colour and the accessibility description. Tapping the cell passes
 * the person to open. The operator invoke is an extension on LazyItemScope, so it can only be
 * called inside a lazy list item.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.UniPerson
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * Attendance cell for one person in the Summary list.
 */
private class SummaryItem(
    private val items: List<UniPerson>,
    private val vm: AttendanceViewModel,
    private val t: MomentumTokens,
    private val open: (UniPerson) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val person = items[index]
        // A person with no entry in register shows as "absent", so a missing status never leaves
        // the cell without a colour or description.
        val status = vm.register[person.userId] ?: "absent"
        val avatarColor = statusColor(status, t)
        // Used as the click action label for accessibility services.
        val details = tr("Details")
        Column(
            modifier = Modifier
                .width(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClickLabel = details) { open(person) }
                .semantics(mergeDescendants = true) {
                    // Because descendants are merged, the whole cell is one accessibility node
                    // whose description is the raw status string.
                    contentDescription = status
                }
                .padding(vertical = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The 44dp circle fits inside the 56dp column, leaving room for the clip and the name
            // below.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(avatarColor),
                contentAlignment = Alignment.Center,
            ) {
                // Initials are drawn in the surface colour so they contrast with the
                // status-coloured circle.
                Text(
                    text = initials(person.name),
                    color = t.surface,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // First name part that is not an abbreviation such as a title or initial
            Text(
                text = person.name.split(" ").firstOrNull { !it.endsWith(".") } ?: person.name,
                color = t.text,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
