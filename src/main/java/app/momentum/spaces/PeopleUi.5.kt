package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.momentum.account.OnboardedPerson
import app.momentum.account.UniClass
import app.momentum.design.Momentum
import app.momentum.design.tr

@Composable
private fun SearchBar(m: PeopleViewModel) {
    OutlinedTextField(
        value = m.search,
        onValueChange = { m.setSearch(it.take(60)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun StatusTabs(m: PeopleViewModel, tabs: List<Pair<String, String>>) {
    ScrollableTabRow(
        selectedTabIndex = tabs.indexOfFirst { it.first == m.status }.coerceAtLeast(0),
        edgePadding = 0.dp,
        containerColor = Color.Transparent,
    ) {
        tabs.forEach { (id, label) ->
            Tab(
                selected = m.status == id,
                onClick = { m.setStatus(id) },
                text = { Text(label) },
            )
        }
    }
}

/** Class filter chips and the reissue buttons; each reissue asks [confirm] before it runs. */
@Composable
private fun ClassBar(m: PeopleViewModel, classes: List<UniClass>, waiting: Int, confirm: (String, () -> Unit) -> Unit) {
    val tokens = Momentum.tokens
    // This is null both when no filter is set and when the filter names a class not in the list.
    // In either case "All classes" shows as selected.
    val selected = classes.firstOrNull { it.id == m.classFilter }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilterChip(
            selected = selected == null,
            onClick = { m.setClassFilter(null) },
            label = { Text(tr("All classes")) },
        )
        classes.forEach { uc ->
            FilterChip(
                selected = uc.id == m.classFilter,
                onClick = { m.setClassFilter(uc.id) },
                label = { Text(uc.name) },
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The per-class reissue only appears when the filter resolves to a listed class.
        if (selected != null) {
            OutlinedButton(onClick = {
                confirm(tr("New codes for everyone waiting in {0}? Their earlier slips stop working at once.", selected.name)) {
                    m.reissue(classId = selected.id)
                }
            }) {
                Text(tr("New codes for this class"), color = tokens.selected)
            }
        }
        OutlinedButton(onClick = {
            confirm(tr("New codes for all {0} people still waiting? Their earlier slips stop working at once.", waiting)) {
                m.reissue()
            }
        }) {
            Text(tr("New codes for everyone waiting"), color = tokens.selected)
        }
    }
}

@Composable private fun emptyState(m: PeopleViewModel) {
    // On the cancelled tab an empty list always shows "No one matches." and never the import
    // prompt.
    val noPeopleYet = m.people.isEmpty() && m.status != "cancelled"
    Panel {
        Text(
            tr(if (noPeopleYet) "No one yet. Import your college's list to make their Momentum IDs." else "No one matches."),
            color = Momentum.tokens.muted,
        )
    }
}

// Rows are keyed by user id.
private val personKey: (OnboardedPerson) -> Any = { it.userId }

@Composable private fun showingLimitNote(list: List<OnboardedPerson>) {
    // The 400 is fixed text. Only the total, list.size, is filled in.
    Text(tr("Showing 400 of {0}. Search to find others.", list.size), Modifier.padding(16.dp), color = Momentum.tokens.muted)
}
