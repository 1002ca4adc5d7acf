/*
 * Draws two pieces of the elections screen: a bar showing one option's share of a vote, and a
 * dialog that creates an election. The dialog keeps its inputs in remembered Compose state: the
 * role, a typed grouping, whether to nominate candidates, and the nominating grouping. The Create
 * button's enabled flag is recomputed from that state on each recomposition. On confirm, the
 * dialog asks the view model for a roll built from the current inputs, passes that roll to
 * createElection, and only then calls done to close.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens

/** A vote-share bar for one option with its vote count; the winner is highlighted. */
@Composable
private fun ResultBar(label: String, votes: Int, total: Int, won: Boolean) {
    val tokens = Momentum.tokens
    Column {
        Row {
            // The label's weight of 1 takes up the leftover width, which pushes the vote count to
            // the right edge of the row.
            Text(label, color = tokens.text, fontWeight = if (won) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
            Text(votes.toString(), color = tokens.text)
        }
        // This is the full-width 8dp track. It is clipped before the background is drawn so that
        // its corners come out rounded.
        Box(
            Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(tokens.raised),
        ) {
            // The fill is drawn inside the track as a fraction of its width. Converting to Float
            // keeps the Int division from truncating: 3 votes out of 12 gives 3f / 12 = 0.25, a
            // quarter-width bar.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction = votes.toFloat() / total)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (won) tokens.selected else tokens.muted),
            )
        }
    }
}

/**
 * A dialog for choosing the role and nominating grouping, which calls done when it is dismissed,
 * cancelled or confirmed.
 */
@Composable
private fun CreateElection(model: ElectionsViewModel, done: () -> Unit) {
    val tokens = Momentum.tokens
    val roles = listOf("Class representative", "Boys' representative", "Girls' representative")
    // Each piece of state survives recomposition while the dialog stays shown. The role starts as
    // class representative, so the dialog opens in a state that can already be created.
    var role by remember { mutableStateOf(roles.first()) }
    var hasCandidates by remember { mutableStateOf(false) }
    var candidateId by remember { mutableStateOf<String?>(null) }
    var grouping by remember { mutableStateOf("") }
    // A class rep election can always be created; the other roles need a nominating grouping first.
    val canCreate = role == roles.first() || (hasCandidates && candidateId != null)
    AlertDialog(
        onDismissRequest = done,
        title = { Text("Create an election") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Role")
                roles.forEach { option ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = role == option, onClick = { role = option })
                        Text(option)
                    }
                }
                // Roles other than class rep are scoped to a grouping typed in here.
                if (role != roles.first()) {
                    Text("Who is this election for?", color = tokens.textSecondary)
                    OutlinedTextField(
                        value = grouping,
                        onValueChange = { grouping = it },
                        singleLine = true,
                        label = { Text("e.g. boys, or 8B") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Optionally nominate candidates from another grouping's records.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Unticking clears candidateId, so neither canCreate nor the roll sees a value
                    // left over from before.
                    Checkbox(checked = hasCandidates, onCheckedChange = {
                        hasCandidates = it
                        if (!it) candidateId = null
                    })
                    Text("Nominate from the school's records first")
                    Info {
                        Text(
                            "Students may stand only once they have been passed by a body that " +
                                "rates them: a one-off vote by the parents and carers usually " +
                                "can't stand for school council (`*mtum.junior`), and likewise " +
                                "for the other formats on a spaces measure. That vote happens " +
                                "first, separately, and a person is found by their email address.",
                        )
                    }
                }
                if (hasCandidates) {
                    OutlinedTextField(
                        value = candidateId.orEmpty(),
                        onValueChange = { candidateId = it.trim('@').ifBlank { null } },
                        singleLine = true,
                        label = { Text("The grouping whose candidates are to be judged") },
                        supportingText = { Text("The backend refuses to open the election while this is empty.") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(enabled = canCreate, onClick = {
                // A class rep roll needs no grouping; the other roles are scoped to the typed one.
                val nominating = candidateId
                val roll = if (role == roles.first()) {
                    // The class roll receives only the nominating grouping, which is null when the
                    // checkbox is unticked.
                    model.gsClassRoll(nominating)
                } else {
                    // "Boys' representative" maps to "boys", and any other non-first role maps to
                    // "girls". The grouping is passed trimmed of surrounding whitespace.
                    model.gsRoleRoll(if (role.startsWith("Boys")) "boys" else "girls", grouping.trim(), nominating)
                }
                model.createElection(role, roll)
                done()
            }) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = done) { Text("Cancel") } },
    )
}
