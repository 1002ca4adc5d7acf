package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.momentum.account.OnboardedPerson
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// Opens the confirmation dialog with a question and the action to run once confirmed.
private fun askFor(ask: MutableState<Pair<String, () -> Unit>?>): (String, () -> Unit) -> Unit =
    { text, action -> ask.value = text to action }

// Closes the confirmation dialog without running its action.
private fun dismissAsk(ask: MutableState<Pair<String, () -> Unit>?>) {
    ask.value = null
}

@Composable
private fun AskText(text: String) {
    Text(text)
}

@Composable
private fun AskConfirmButton(action: () -> Unit, ask: MutableState<Pair<String, () -> Unit>?>, t: MomentumTokens) {
    // The action runs before the dialog is cleared, so if it throws, the dialog stays open.
    TextButton(onClick = { action(); ask.value = null }) { Text(tr("Continue"), color = t.selected) }
}

@Composable
private fun AskDismissButton(ask: MutableState<Pair<String, () -> Unit>?>, t: MomentumTokens) {
    TextButton(onClick = { ask.value = null }) { Text(tr("Not now"), color = t.text) }
}

private fun LazyListScope.peopleItems(vm: PeopleViewModel, ask: (String, () -> Unit) -> Unit) {
    item { Text(tr("People")) }
    // Read once so the empty check, the rows and the overflow count all use the same list.
    val shown = vm.shown()
    if (shown.isEmpty()) {
        item { Text(tr("No people yet")) }
    }
    // Only the first 400 people are listed; the rest is summarised below.
    items(shown.take(400), key = { person: OnboardedPerson -> person.packHex }) { person ->
        PersonRow(person, vm, ask)
    }
    // Counts only the people cut off by the 400 limit: 450 people give 400 rows and "+50".
    if (shown.size > 400) {
        item { Text("+${shown.size - 400}") }
    }
}
