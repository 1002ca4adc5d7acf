package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Person
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlinx.coroutines.delay

/**
 * Shows tagged people as removable chips, with an optional search to add more. The caller owns the
 * list: every edit passes a new list to change and never mutates tags.
 */
@Composable
internal fun TagPeopleRow(
    tags: List<Person>,
    social: SocialViewModel,
    enabled: Boolean,
    change: (List<Person>) -> Unit,
) {
    val tokens = Momentum.tokens
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<Person>>(emptyList()) }
    // Debounced search: keystrokes wait 250 ms, and only the latest query reaches the
    // search callback, so typing a name doesn't fire one lookup per character.
    LaunchedEffect(query, searching) {
        // Closing the search or blanking the query clears results at once, without the 250 ms
        // wait.
        if (!searching || query.isBlank()) {
            found = emptyList()
            return@LaunchedEffect
        }
        delay(250)
        found = social.findToTag(query)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (tags.isEmpty()) tr("Tag people") else tr("Tagged: {0}", tags.size),
                color = tokens.muted,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            // The Add button is hidden once 20 people are tagged, so this row adds no more beyond
            // that.
            if (tags.size < 20) {
                // Closing the search also clears the query, so reopening it starts blank.
                TextButton(
                    onClick = {
                        searching = !searching
                        if (!searching) query = ""
                    },
                    modifier = Modifier.heightIn(min = 44.dp),
                    enabled = enabled,
                ) {
                    Icon(if (searching) Icons.Filled.Close else Icons.Filled.PersonAdd, null, Modifier.padding(end = 6.dp).size(16.dp))
                    Text(tr(if (searching) "Cancel" else "Add"), color = tokens.text)
                }
            }
        }
        // The chip list scrolls horizontally.
        if (tags.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying by id keeps each chip's identity when another is removed. A tap removes
                // every entry with that id.
                items(tags, key = { it.id }) { tag ->
                    FilterChip(
                        selected = true,
                        onClick = { change(tags.filter { it.id != tag.id }) },
                        enabled = enabled,
                        modifier = Modifier.semantics { contentDescription = tr("Remove {0}", tag.name) },
                        label = { Text(tag.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingIcon = { Icon(Icons.Filled.Close, null, Modifier.size(14.dp)) },
                    )
                }
            }
        }
        if (searching) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(tr("Find someone by name or @username")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Geometry.input),
            )
            // Already-tagged people are filtered out before the cap of five, so up to five
            // untagged matches still show. For example, 8 results with 3 already tagged leave 5
            // rows.
            found.filter { cand -> tags.none { it.id == cand.id } }.take(5).forEach { person ->
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .clickable(
                            onClickLabel = "Tag " + person.name,
                        ) {
                            // Clearing the query empties the results through the effect above,
                            // while the search stays open for the next tag.
                            change(tags + person)
                            query = ""
                        }
                        .heightIn(min = 52.dp)
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The searched person's photo.
                    ProfileAvatar(person.name, person.photoPath, social, 36.dp)
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(person.name, color = tokens.text, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
                        person.username?.let { Text("@$it", color = tokens.muted, style = MaterialTheme.typography.labelSmall) }
                    }
                }
            }
        }
        // This note appears only while at least one person is tagged.
        if (tags.isNotEmpty()) {
            Text(
                tr("Each person approves the tag before the post shows on their profile."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
