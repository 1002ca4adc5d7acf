package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

@Composable
fun ElectionsScreen(vm: ElectionsViewModel, close: () -> Unit) {
    val tokens = Momentum.tokens
    // System back closes the screen the same way as the close button.
    BackHandler(onBack = close)
    val showCreate = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }

    // Insets padding keeps content clear of system bars and cutouts when drawing edge to edge.
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .readableWidth()
    ) {
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 48dp keeps the touch target at the accessibility minimum; the create button gets the
            // same floor through heightIn.
            IconButton(onClick = close, modifier = Modifier.size(48.dp)) {
                closeIconContent(tokens)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    text = tr("Elections"),
                    modifier = Modifier.semantics { titleSemantics(this) },
                    color = tokens.text,
                    style = MaterialTheme.typography.titleLarge,
                )
                vm.org?.let { org ->
                    Text(
                        text = org.name,
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Both flags must be true; a null list hides the create button, since null == true is
            // false.
            if (vm.list?.enabled == true && vm.list?.canManage == true) {
                TextButton(
                    onClick = { onCreateClick(showCreate) },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    createButtonContent(tokens)
                }
            }
        }
        // Error and notice are independent, so both can show at once, error first.
        vm.error?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = tokens.error,
            )
        }
        vm.notice?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = tokens.success,
            )
        }
        val list = vm.list
        // Spinner while loading, or before anything (list or error) has arrived
        if (vm.loading || (list == null && vm.error == null)) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tokens.selected)
            }
        } else if (list != null) {
            // Reached only when loading is off and a list exists, so an error with no list shows
            // just the error text and nothing below it.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                electionItems(list, tokens, vm, showConfirm)
            }
        }
    }

    // CreateElection closes itself by clearing the flag through hideCreate; nothing else resets
    // it.
    if (showCreate.value) {
        CreateElection(vm) { hideCreate(showCreate) }
    }

    // Drawn outside the Column so it sits over the whole screen; the flag is set from the list
    // rows through showConfirm and cleared by either dismissal path.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { dismissDialog(showConfirm) },
            confirmButton = { confirmButtonContent(vm, showConfirm, tokens) },
            dismissButton = { dismissButtonContent(showConfirm, tokens) },
            title = { Text(tr("Are you sure?")) },
            text = { Text(tr("This action cannot be undone.")) },
        )
    }
}

/**
 * Marks the title as a heading so screen readers can jump to it.
 */
private fun titleSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

private fun onCreateClick(state: MutableState<Boolean>) {
    state.value = true
}

@Composable
private fun closeIconContent(tokens: MomentumTokens) {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = tr("Close"),
        tint = tokens.muted,
    )
}

@Composable
private fun createButtonContent(tokens: MomentumTokens) {
    Text(
        text = tr("Create election"),
        color = tokens.selected,
        style = MaterialTheme.typography.bodyMedium,
    )
}

private fun hideCreate(state: MutableState<Boolean>) {
    state.value = false
}

private fun dismissDialog(state: MutableState<Boolean>) {
    state.value = false
}
