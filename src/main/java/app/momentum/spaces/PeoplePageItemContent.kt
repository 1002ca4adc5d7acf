package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.momentum.account.Person

/** Lazy list row content: shows a [PersonRow] for the person at the given index. */
private class PeoplePageItemContent(
    private val items: List<Person>,
    private val vm: SocialViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Keyed on vm and p, so the click action is rebuilt only when the person or model changes.
        val onClick = remember(vm, p) { PersonOpenAction(vm, p) }
        PersonRow(p, vm, onClick)
    }
}
