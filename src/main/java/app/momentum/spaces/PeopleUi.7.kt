package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.momentum.account.ClassRef
import app.momentum.account.OnboardedPerson
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

import java.io.File

private fun roleText(role: String): CharSequence = roleLabel(role)

// Class names carry a " · " suffix; only the part before it is shown.
private fun className(ref: ClassRef): CharSequence = ref.name.substringBefore(" · ")

private fun confirmNewCode(
    confirm: (String, () -> Unit) -> Unit,
    person: OnboardedPerson,
    model: PeopleViewModel,
) {
    // Reissuing runs only from the confirm callback, never without the prompt.
    confirm(tr("A new code for {0}? Their earlier slip stops working at once.", person.name)) {
        model.reissue(person)
    }
}

@Composable
private fun RowScope.NewCodeLabel(tokens: MomentumTokens) {
    Text(tr("New code"), color = tokens.selected)
}

private fun confirmCancel(
    confirm: (String, () -> Unit) -> Unit,
    person: OnboardedPerson,
    model: PeopleViewModel,
) {
    confirm(
        tr(
            "Cancel {0}'s account? Their details are deleted and the ID can never be used. Do this only if they shouldn't have an account.",
            person.name,
        ),
    ) {
        // Cancelling runs only after the user confirms, since the prompt says it cannot be undone.
        model.cancel(person)
    }
}

@Composable
private fun RowScope.CancelAccountLabel(tokens: MomentumTokens) {
    Text(tr("Cancel account"), color = tokens.error)
}

private fun LazyListScope.importItems(
    vm: PeopleViewModel,
    show: (File, String) -> Unit,
) {
    item { importItemsLambda107(vm, show, this) }
    item { importItemsLambda108(vm, this) }
    vm.checked?.let { check ->
        item { importItemsLambda121Lambda113(check, vm, this) }
        if (vm.created == null && check.problems.isNotEmpty()) {
            // Only the first 300 problems get their own rows, so a huge import cannot flood the
            // list.
            val shown = check.problems.take(300)
            items(shown, key = { p -> importItemsLambda121Lambda114(p) }) { p ->
                val t = Momentum.tokens
                // p.row is 1-based. getOrNull yields null when nothing is parsed or the row is
                // past the end, so the label falls back to "Row n".
                val line = vm.parsed?.lines?.getOrNull(p.row - 1)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 3.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(t.surface)
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        val where = line?.let { tr("Line {0}", it) } ?: tr("Row {0}", p.row)
                        Text(
                            listOfNotNull(where, p.rollNo, fieldLabel(p.field)).joinToString(" · "),
                            style = MaterialTheme.typography.labelLarge,
                            color = t.warning,
                        )
                        // Every "on row N" in the message is rewritten. Digits too long for an
                        // Int, or a row with no known line, keep the original text.
                        val re = Regex("on row (\\d+)")
                        // Row numbers in the message are shown as the sheet's line numbers where known.
                        val annotate = remember(vm) {
                            { m: MatchResult ->
                                m.groupValues[1].toIntOrNull()
                                    ?.let { n -> vm.parsed?.lines?.getOrNull(n - 1) }
                                    ?.let { tr("on line {0}", it) }
                                    ?: m.value
                            }
                        }
                        Text(
                            re.replace(p.message, annotate),
                            style = MaterialTheme.typography.bodyMedium,
                            color = t.text,
                        )
                    }
                }
            }
        }
        // Counts problems past the 300 rendered above. Zero or less means nothing was cut and no
        // extra item is added.
        val more = check.problems.size - 300
        if (more > 0) {
            item { importItemsLambda120(check, this) }
        }
    }
}
