package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.OnboardedPerson
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.text.DateFormat
import java.util.Date

// Draws one person's row: name, roll and ids, roles and classes, a status line,
// and the actions for a pending code.
@Composable
private fun PersonRow(person: OnboardedPerson, model: PeopleViewModel, confirm: (String, () -> Unit) -> Unit) {
    val t = Momentum.tokens
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(t.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(person.name, color = t.text, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                // listOfNotNull drops a missing roll number or id, so no separator dangles.
                Text(
                    listOfNotNull(person.rollNo, person.activeId).joinToString(" · "),
                    color = t.muted, style = MaterialTheme.typography.labelMedium, fontFamily = FontFamily.Monospace,
                )
            }
            // Only "active" and "cancelled" are matched by name. Any other status gets Waiting or
            // Code expired, depending on codeUsable.
            val (label, color) = when (person.status) {
                "active" -> tr("Activated") to t.success
                "cancelled" -> tr("Cancelled") to t.muted
                else -> if (person.codeUsable) tr("Waiting") to t.selected else tr("Code expired") to t.warning
            }
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(color.copy(alpha = 0.14f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) { Text(label, color = color, style = MaterialTheme.typography.labelMedium) }
        }

        val rolePart = person.roles.joinToString(", ") { roleName(it) }
        val classPart = person.classes.joinToString(", ") { it.label }
        // Blank parts are dropped so an empty role or class list leaves no stray separator. With
        // both empty the line is blank.
        Text(
            listOf(rolePart, classPart).filter { it.isNotBlank() }.joinToString(" · "),
            color = t.muted,
            style = MaterialTheme.typography.bodySmall,
        )

        // The plain-language state behind the status pill.
        when {
            // An active person without activatedAt gets no status line. The timestamp is read as
            // epoch milliseconds and formatted in the device locale.
            person.status == "active" && person.activatedAt != null ->
                Text(
                    tr("Activated {0}", DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(person.activatedAt!!))),
                    color = t.muted, style = MaterialTheme.typography.bodySmall,
                )
            person.status == "pending" && person.codeUsable && person.codeExpiresAt != null ->
                Text(
                    tr("Code works until {0}", DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(person.codeExpiresAt!!))),
                    color = t.muted, style = MaterialTheme.typography.bodySmall,
                )
            // Catches every pending row the branch above skipped, including a usable code whose
            // codeExpiresAt is null.
            person.status == "pending" ->
                Text(
                    tr("This code no longer works (expired, used or too many wrong tries). Make a new one."),
                    color = t.warning, style = MaterialTheme.typography.bodySmall,
                )
        }

        // Buttons appear only for exactly "pending". Other statuses that fall into the pill's else
        // branch get a pill but no actions.
        if (person.status == "pending") {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Neither button runs its action directly: each hands the message and action to
                // confirm. Both are disabled while model.busy is set.
                TextButton(
                    onClick = {
                        primaryAction(person).let { (message, execute) ->
                            confirm(message, execute)
                        }
                    },
                    enabled = !model.busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(tr("Resend"), color = t.selected)
                }
                TextButton(
                    onClick = {
                        secondaryAction(person).let { (message, execute) ->
                            confirm(message, execute)
                        }
                    },
                    enabled = !model.busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(tr("Cancel"), color = t.muted)
                }
            }
        }
    }
}
