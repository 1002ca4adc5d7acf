package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.momentum.account.Person
import app.momentum.design.Momentum

// Row of mention suggestions: a horizontally scrolling list of people that can be
// picked, built from the people, the social view model and the pick callback.
@Composable
fun MentionSuggestions(
    people: List<Person>,
    social: SocialViewModel,
    pick: (Person) -> Unit,
) {
    val tokens = Momentum.tokens
    // With no people, nothing is emitted, so no empty row takes space.
    if (people.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keying by id keeps each item's state with its person when the list changes; duplicate
        // ids make LazyRow throw.
        items(people, key = { it.id }) { person ->
            MentionSuggestionItem(person, tokens, pick, social)
        }
    }
}
