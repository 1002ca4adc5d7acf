/*
 * Builds the people screen's header as a single lazy-list item, reading all of its state from a
 * PeopleViewModel and sending user input back to that model's handlers. The waiting and activated
 * counts, the search text, the status and class filters and the busy flag all come from the model
 * on each composition. Tapping a pill calls the matching model method. The two action buttons hand
 * the model and onInviteResult to classAction and bulkAction.
 */
package app.momentum.spaces

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlin.text.substringBefore

// Header item of the people list: counts, search field, status and class
// filter pills, and the action buttons for waiting people.
fun LazyListScope.peopleItems(
    model: PeopleViewModel,
    onInviteResult: (Result, Boolean) -> Unit,
) {
    item {
        val t = Momentum.tokens
        // Counts use exact status strings, so a person whose status is neither "pending" nor
        // "active", such as "cancelled", adds to neither number.
        val pendingCount = model.people.count { it.status == "pending" }
        val activeCount = model.people.count { it.status == "active" }
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                tr("{0} waiting · {1} activated", pendingCount, activeCount),
                color = t.text,
                style = MaterialTheme.typography.titleSmall,
            )
            // The field is controlled: it always shows model.search, so typed text appears only
            // once onSearchChange updates that value.
            OutlinedTextField(
                value = model.search,
                onValueChange = model::onSearchChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Search by name")) },
                singleLine = true,
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each pair holds a status key and its label; a pill is selected when its key
                // equals model.status, and tapping it passes that key.
                listOf("all" to tr("All"), "pending" to tr("Waiting"), "active" to tr("Activated"), "cancelled" to tr("Cancelled")).forEach { (s, label) ->
                    Pill(label, model.status == s) { model.onStatusSelected(s) }
                }
            }
            // The class row is hidden when there are no classes; "All classes" is selected while
            // classFilter is null.
            if (model.classes.isNotEmpty()) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Pill(tr("All classes"), model.classFilter == null) { model.onAllClassesSelected() }
                    model.classes.forEach { uc ->
                        // The pill shows only the part of the class name before the first " · ".
                        Pill(uc.name.substringBefore(" · "), model.classFilter == uc.id) { model.onClassSelected(uc) }
                    }
                }
            }
            // This note appears only while the "cancelled" filter is chosen.
            if (model.status == "cancelled") {
                Text(
                    tr("Cancelled accounts show here only until you leave this screen: their details are deleted."),
                    color = t.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The buttons appear only when at least one person is waiting; with pendingCount 0
            // neither button is shown.
            if (pendingCount > 0) {
                // The class the list is filtered to, if any.
                val filteredClass = model.classes.find { it.id == model.classFilter }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (filteredClass != null) {
                        // Both buttons are disabled while model.busy is true and are at least 48
                        // dp tall.
                        OutlinedButton(
                            onClick = { classAction(model, filteredClass, onInviteResult) },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = !model.busy,
                        ) { classActionContent(t) }
                    }
                    OutlinedButton(
                        onClick = { bulkAction(model, pendingCount, onInviteResult) },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = !model.busy,
                    ) { bulkActionContent(t) }
                }
            }
        }
    }
}
