package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.Geometry
import app.momentum.design.Momentum

// Initial value for the folded caption's remembered flags.
internal fun foldedCaptionState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Which flag this reads depends only on the state passed in. isExpanded reads the same way.
 */
internal fun isFolded(state: MutableState<Boolean>): Boolean = state.value

internal fun setFolded(state: MutableState<Boolean>, folded: Boolean) {
    state.value = folded
}

internal fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Unlike foldedChanged, this sets expanded even while the caption is folded.
 */
internal fun expandedChanged(state: MutableState<Boolean>, expanded: Boolean) {
    setExpanded(state, expanded)
}

/**
 * Dismissing and collapsing both fold the caption, and neither one unfolds it.
 */
internal fun foldOnDismiss(state: MutableState<Boolean>) {
    setFolded(state, true)
}

/** Follows `canExpand` only while the caption is not folded. */
internal fun foldedChanged(
    state: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    canExpand: Boolean,
) {
    // Once folded, expanded keeps its last value and stops following canExpand.
    if (!isFolded(state)) setExpanded(expanded, canExpand)
}

internal fun foldOnCollapse(state: MutableState<Boolean>) {
    setFolded(state, true)
}

/** The `#tag` screen: header, Pulse/Feed/Flow tabs, and the tag's posts. */
@Composable
fun HashtagScreen(
    tag: String,
    profiles: ProfileViewModel,
    social: SocialViewModel,
) {
    val tokens = Momentum.tokens
    // The selected plane is saved per tag.
    val kindState = rememberSaveable(tag) { kindState(tag) }
    // System back goes through leaveHashtag, while the toolbar arrow calls goBack.
    BackHandler { leaveHashtag(profiles) }

    val kind = selectedKind(kindState)
    // Pull the plane on entry, on tag change, and whenever the plane switches.
    LaunchedEffect(tag, kind) {
        // This re-reads the saved plane rather than using the captured kind. The effect restarts
        // whenever kind changes, so both give the same value at launch.
        social.loadHashtag(tag, selectedKind(kindState))
    }

    // The timeline is looked up by a key built from both tag and plane, so each plane of a tag has
    // its own entry.
    val hashtagKey = social.hashtagKey(tag, kind)
    // A missing entry falls back to an empty Timeline, so the branches below never read null.
    val timeline = social.timelines[hashtagKey] ?: Timeline()

    Column(modifier = Modifier.fillMaxSize().background(tokens.bg).windowInsetsPadding(WindowInsets.statusBars)) {
        Row(
            // The header grows with the title, with a finger-wide back target.
            modifier = Modifier.fillMaxWidth().heightIn(min = Geometry.headerMin).padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { goBack(profiles) }, modifier = Modifier.size(Geometry.touch)) { backIcon(tokens) }
            Text(
                "#${tag}",
                modifier =
                    Modifier
                        .weight(1f)
                        .semantics { titleSemantics(this) },
                color = tokens.text,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
            )
            PinTagButton(tag, kind, social)
        }

        // Pulse/Feed/Flow plane tabs.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Geometry.gutter, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first string of each pair is the plane value. It is saved, passed to
            // loadHashtag, and compared with "pulse" below, so it must keep that spelling.
            listOf("pulse" to "Pulse", "feed" to "Feed", "flow" to "Flow").forEach { (value, label) ->
                val selected = kind == value
                Text(
                    label,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) tokens.selected else tokens.raised)
                            .clickable(role = Role.Tab) { selectKind(value, kindState) }
                            // A tab is a mode toggle, so it reads selected.
                            .semantics { tabSemantics(selected, this) }
                            // Height may not fall below a finger even when the label is short.
                            .heightIn(min = 40.dp)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    // onAction rides the selected fill.
                    color = if (selected) tokens.onAction else tokens.text,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // The spinner shows only while nothing is cached. A reload over existing posts keeps the
        // posts on screen.
        if (timeline.loading && timeline.posts.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tokens.selected)
            }
        } else if (timeline.error != null && timeline.posts.isEmpty()) {
            Column(Modifier.padding(Geometry.gutter)) {
                Text(timeline.error, color = tokens.muted)
                TextButton(onClick = { retryHashtag(social, tag, kindState) }) {
                    retryLabel(tokens)
                }
            }
        } else if (timeline.posts.isEmpty()) {
            // For example, "feed" becomes "Feed".
            val kindLabel = kind.replaceFirstChar { it.uppercase() }
            Text(
                "No $kindLabel posts with #$tag yet. Use it in a post to start it.",
                Modifier.padding(Geometry.gutter),
                color = tokens.muted,
            )
        } else if (kind == "pulse") {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                pulseItems(timeline, social, this)
            }
        } else {
            // Feed and Flow both use a fixed three-column grid. Only Pulse is a single list.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(Geometry.gutter),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                gridItems(timeline, social, profiles, hashtagKey, this)
            }
        }
    }
}
