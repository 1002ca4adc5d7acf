/*
 * Shows the posts for one hashtag as a header, a pulse/grid switch and a body that is either a
 * list, a three-column grid or a retry message. Picking a view changes kind, which relaunches the
 * load effect. Every branch reads posts and loadError from social.hashtagTimeline. Both the system
 * back gesture and the header button route through profiles.back().
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

@Composable internal fun HashtagScreen(tag: String, profiles: ProfileViewModel, social: SocialViewModel) {
    val tokens = Momentum.tokens
    val timeline = social.hashtagTimeline
    // Selected view for this tag; falls back to "pulse" when no hint is known.
    var kind by remember(tag) { mutableStateOf(TagKindHint.get(tag) ?: "pulse") }
    // Keyed on both tag and kind, so switching views or opening another tag cancels the running
    // load and starts a new one with the third argument true. Recomposition alone does not reload.
    LaunchedEffect(tag, kind) {
        social.loadHashtag(tag, kind, true)
    }
    // Active only while this screen is composed, so system back here goes to the same
    // profiles.back() as the header button.
    BackHandler { profiles.back() }
    Column(
        Modifier.fillMaxSize(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { profiles.back() }) {
                RoleIcon("back", "Back", tint = tokens.text)
            }
            Text(
                "#$tag",
                modifier = Modifier.weight(1f).semantics { heading() },
                maxLines = 1,
                color = tokens.text,
            )
        }
        Row(Modifier.padding(horizontal = 12.dp)) {
            // Options are plain strings compared against kind, and any kind other than "pulse" is
            // drawn by the grid branch below, including a stored hint that is neither option.
            listOf("pulse", "grid").forEach { option ->
                val selected = kind == option
                TextButton(
                    onClick = { kind = option },
                    modifier = Modifier.semantics {
                        // Gives screen readers the selection that only the text color shows
                        // visually.
                        stateDescription = if (selected) "Selected" else "Not selected"
                    },
                ) {
                    Text(option, color = if (selected) tokens.selected else tokens.text)
                }
            }
        }
        when {
            // The error view needs both an empty list and an error. If posts are already shown and
            // a later load fails, those posts stay and no error appears. Try again reloads with
            // the current kind.
            timeline.posts.isEmpty() && timeline.loadError != null -> Column(Modifier.padding(16.dp)) {
                Text(tr("Couldn't load this tag"), color = tokens.text)
                TextButton(onClick = { social.loadHashtag(tag, kind, true) }) {
                    Text(tr("Try again"), color = tokens.selected)
                }
            }

            kind == "pulse" -> LazyColumn(Modifier.fillMaxSize()) {
                // Items are keyed by post id so they keep their state across reloads. A duplicate
                // id in posts makes the lazy list throw.
                items(timeline.posts, key = { it.id }) { post ->
                    PostCard(post, social)
                }
            }

            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Uses the same id keys as the list, so a duplicate id throws here too.
                itemsIndexed(timeline.posts, key = { _, p -> p.id }) { _, post ->
                    PostTile(post, social, profiles, tag)
                }
            }
        }
    }
}
