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

@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    val tokens = Momentum.tokens
    // Border and background share the 6dp shape, and padding comes after them so the fill covers
    // the padded area.
    Column(
        Modifier.fillMaxWidth()
            .border(Momentum.border, tokens.border, RoundedCornerShape(6.dp))
            .background(tokens.surface, RoundedCornerShape(6.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Shows each of a row's errors as its own line. */
@Composable
private fun Flagged(row: Int, messages: List<String>) {
    val tokens = Momentum.tokens
    // One tinted row per message, so an empty list draws nothing for that row.
    for (message in messages) {
        Row(
            Modifier.fillMaxWidth()
                .background(tokens.error.copy(alpha = 0.1f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        ) {
            // The text always ends in a period, so a message that already ends in one shows two.
            Text(
                "Row $row: $message.",
                color = tokens.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
        }
    }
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
        // Scrolling sideways keeps every chip at full width however many lists there are.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each chip names its sources' keys joined by "+", so a list with sources keyed a and
            // b reads "Label (a+b)" and one with no sources reads "Label ()".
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
        // The error, the reconciliation line and the check result are independent, so all three
        // can show at once, in that order.
        val line = model.reconciliationLine
        model.error?.let { Text(it, color = Momentum.tokens.error, style = MaterialTheme.typography.bodySmall) }
        if (line != null) {
            Text(line, color = Momentum.tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
        model.checked?.let { message ->
            Text(message, color = Momentum.tokens.text, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun LazyItemScope.importItemsFirstStep(model: PeopleViewModel, onSave: (File, String) -> Unit) {
    val tokens = Momentum.tokens
    Panel {
        Text(tr("1. Get the list ready"), color = tokens.text, style = MaterialTheme.typography.titleMedium)
        Text(
            tr(
                "One row per person: name, roll_no, role, programme, batch, classes, " +
                    "email, phone. Roles are student, teacher, head (Management) or admin; " +
                    "staff can have several, joined by \";\". Classes must already exist in " +
                    "My Uni. Save it from Excel or Sheets as CSV."
            ),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons stay disabled while the model is busy, so a template and a kit request
            // cannot start together. The 48dp minimum height keeps them at Material's touch-target
            // size.
            OutlinedButton(
                onClick = { model.template { onSave(it, "text/csv") } },
                enabled = !model.busy,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(tr("CSV template"), color = tokens.selected) }
            OutlinedButton(
                onClick = { model.kit { onSave(it, "application/pdf") } },
                enabled = !model.busy,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(tr("Onboarding kit (PDF)"), color = tokens.selected) }
        }
    }
}

@Composable
fun LazyItemScope.importItemsChooseList(model: PeopleViewModel) {
    ChooseList(model = model)
}

@Composable
fun LazyItemScope.importItemsCheckStep(check: ImportCheck, model: PeopleViewModel) {
    val tokens = Momentum.tokens
    Panel {
        // Passing this ColumnScope lets the check panel's rows stack inside the Panel column and
        // pick up its 8dp spacing.
        importItemsCheckPanel(tokens = tokens, check = check, model = model, scope = this)
    }
}
