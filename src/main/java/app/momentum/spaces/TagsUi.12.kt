package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import app.momentum.account.Person
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

@Composable
internal fun RowScope.TagPeopleButtonLabel(
    tokens: MomentumTokens,
    open: MutableState<Boolean>,
) {
    Text(
        tr(if (open.value) "Done" else "+ Tag someone"),
        color = tokens.selected,
    )
}

internal fun LazyListScope.tagPeopleItems(
    people: List<Person>,
    onSelect: (Person) -> Unit,
    bright: Boolean,
) {
    // Keys come from person ids, so each row keeps its state when the list changes; Compose
    // rejects two rows sharing an id.
    items(people.size, key = { people[it].id }) { index ->
        val p = people[index]
        TagPeopleItem(p, onSelect, bright)
    }
}

internal fun toggleTagPeopleOpen(open: MutableState<Boolean>, query: MutableState<String>) {
    open.value = !open.value
    // The search text is cleared on both opening and closing.
    query.value = ""
}

// Queries are capped at 60 characters.
internal fun updateTagQuery(query: MutableState<String>, next: String) {
    query.value = next.take(60)
}

internal fun addTagPerson(
    onChange: (List<Person>) -> Unit,
    selected: List<Person>,
    person: Person,
    query: MutableState<String>,
) {
    onChange(selected + person)
    // Clearing the search after a pick resets the filter for the next person.
    query.value = ""
}

/**
 * The default is a no-op, so tapping a hashtag with no provider above does nothing.
 */
internal val LocalOpenHashtag = compositionLocalOf<(String) -> Unit> { {} }

internal val LocalOpenMention = compositionLocalOf<(String) -> Unit> { {} }
