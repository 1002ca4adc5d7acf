package app.momentum.spaces

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.ImportCheck
import app.momentum.account.RowProblem
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// This file holds part of the people-import screen: the panel that shows a checked
// import, the line for extra problems, and the panel that chooses a CSV file.

@Composable
fun ColumnScope.importCheckContent(
    tokens: MomentumTokens,
    check: ImportCheck,
    model: PeopleViewModel,
) {
    Text(tr("3. Check, then create"), style = MaterialTheme.typography.titleMedium, color = tokens.text)
    val counts = check.counts
    // A role missing from counts shows as 0 rather than null.
    Text(
        tr("{0} people: {1} students, {2} teachers, {3} Management, {4} admins.", check.total, counts["student"] ?: 0, counts["teacher"] ?: 0, counts["head"] ?: 0, counts["admin"] ?: 0),
        color = tokens.text,
    )
    // This is tested before check.ok, so once the accounts exist the create button is replaced by
    // the result and cannot be pressed again.
    if (model.created != null) {
        Text(
            tr("Made {0} Momentum IDs. Each person activates theirs with the code on their slip.", model.created ?: 0),
            color = tokens.success,
        )
    } else if (check.ok) {
        Text(tr("The list is clean. Nothing has been made yet."), color = tokens.success)
        Primary(tr("Create {0} Momentum IDs", check.total), enabled = !model.busy, onClick = remember(model) { model::createAll })
        Text(
            tr("All or nothing: every account is made at once, with a slips PDF to print."),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
    } else {
        // A polite live region lets screen readers announce the problem count when it appears,
        // without interrupting.
        Text(
            tr("{0} problems to fix. Nothing was made. Fix them in the file, then choose it again.", check.problems.size),
            color = tokens.error,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

    /**
     * The key joins row, field and message, so two problems get the same key only when all three
     * match.
     */
    fun importProblemKey(problem: RowProblem): String = "${problem.row}:${problem.field}:${problem.message}"

@Composable
fun LazyItemScope.importMoreLine(check: ImportCheck) {
    // Counts only the problems past the first 300. For example, 412 problems give "and 112 more".
    // With 300 or fewer problems the number is zero or negative, so the line only makes sense
    // above 300.
    Text(tr("and {0} more", check.problems.size - 300), color = Momentum.tokens.muted, modifier = Modifier.padding(16.dp))
}

@Composable
private fun ChooseList(model: PeopleViewModel) {
    val tokens = Momentum.tokens
    // The uri is null when the picker is cancelled, and then nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) model.picked(uri)
    }
    // Plain remember keeps the paste field open through recomposition but not through a
    // configuration change.
    var showPaste by remember { mutableStateOf(false) }
    Panel {
        Text(tr("2. Choose the list"), style = MaterialTheme.typography.titleMedium, color = tokens.text)
        Text(
            tr("Up to 1,000 people at a time. Momentum checks the whole list first and shows any problem by line."),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
        Primary(
            tr("Choose a CSV file"),
            enabled = !model.busy,
            onClick = remember(launcher, model) {
                {
                    try {
                        // The picker offers files matching any of these types, since a CSV file
                        // may be labelled with any of them.
                        launcher.launch(arrayOf("text/csv", "text/comma-separated-values", "text/plain", "application/csv", "application/vnd.ms-excel"))
                    } catch (_: ActivityNotFoundException) {
                        // No app can open documents; fall back to pasting the list.
                        model.error = tr("This phone has no file picker. Paste the list instead.")
                        // This opens the paste field so the fallback is visible at once.
                        showPaste = true
                    }
                }
            },
        )
        model.csvName?.let { name ->
            model.parsed?.let { parsed ->
                Text(tr("{0}: {1} people", name, parsed.rows.size), color = tokens.text)
            }
        }
        TextButton(
            onClick = remember { { showPaste = !showPaste } },
            modifier = Modifier.heightIn(min = 48.dp),
            content = { chooseListButtonContent(tokens, showPaste) },
        )
        if (showPaste) {
            OutlinedTextField(
                value = model.csvText,
                onValueChange = remember(model) { model::updateCsvText },
                label = { peopleUiLabel() },
                placeholder = { peopleUiPlaceholder() },
                minLines = 5,
                maxLines = 10,
                modifier = Modifier.fillMaxWidth(),
            )
            // The check stays disabled while busy or while the pasted text is blank.
            Primary(
                tr("Check the list"),
                enabled = !model.busy && model.csvText.isNotBlank(),
                onClick = remember(model) { model::checkCsv },
            )
        }
    }
}
