/*
 * Draws part of the people screen as Compose UI: a bordered card container and a step that chooses
 * which list an import applies to. ChooseList puts its content inside Panel and reads groups,
 * listId, error, reconciliationLine and checked from PeopleViewModel. A chip tap calls
 * model.chooseList, and the chips and status lines then show whatever state the view model holds.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.account.ImportCheck
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.io.File

/**
 * Card container: the border and background use the same 6.dp rounded shape, so the fill stays
 * inside the outline's corners, and the content is padded 12.dp and spaced 8.dp apart.
 */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    val tokens = Momentum.tokens
    Column(
        Modifier.fillMaxWidth()
            .border(Momentum.border, tokens.border, RoundedCornerShape(6.dp))
            .background(tokens.surface, RoundedCornerShape(6.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Lets the admin pick which list the import applies to, with one chip per list. */
@Composable
private fun ChooseList(model: PeopleViewModel) {
    Panel {
        Text(
            "2. Choose which list to apply",
            color = Momentum.tokens.text,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "The list counts only while it applies to everyone in the group, so the " +
                "chip above switches it too.",
            color = Momentum.tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // The row scrolls sideways, so chips beyond the screen width are reached by scrolling
        // rather than being squeezed.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The chip whose id equals model.listId is selected. Its label adds the source keys
            // joined with "+", so a list "Team" with sources a and b shows "Team (a+b)".
            model.groups.forEach { list ->
                FilterChip(
                    selected = list.id == model.listId,
                    onClick = { model.chooseList(list) },
                    label = {
                        Text("${list.label} (${list.sources.joinToString("+") { it.key }})")
                    },
                )
            }
        }
        val line = model.reconciliationLine
        // Status lines follow in a fixed order: the error, then the reconciliation line, then the
        // check message. Each is skipped when null, so an empty state shows only the chips.
        model.error?.let { Text(it, color = Momentum.tokens.error, style = MaterialTheme.typography.bodySmall) }
        if (line != null) {
            Text(line, color = Momentum.tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
        model.checked?.let { message ->
            Text(message, color = Momentum.tokens.text, style = MaterialTheme.typography.bodySmall)
        }
    }
}

