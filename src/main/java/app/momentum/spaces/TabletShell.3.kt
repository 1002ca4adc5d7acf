package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.IslandPill
import app.momentum.design.MomentumTokens
import kotlin.Pair

// Dock island content: a box with a sliding selection pill and a column of
// dock entries, each with an icon and an optional label.
@Composable
private fun BoxScope.DockIslandContent(
    scrollable: Boolean,
    entries: List<DockEntry>,
    selectedKey: String?,
    compact: Boolean,
    tokens: MomentumTokens,
    pillBounds: SnapshotStateMap<String, Pair<Float, Float>>,
) {
    // Scrolling is applied before padding, so the 6dp inset scrolls with the content.
    Box(
        Modifier
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(6.dp),
        Alignment.TopStart,
    ) {
        // The pill is drawn before the Column, so it sits behind the entries. Its bounds are null
        // when nothing is selected or the selected entry has not been placed yet.
        SlidingPill(selectedKey?.let { pillBounds[it] }, true)
        Column(Modifier.fillMaxWidth().selectableGroup(), Arrangement.spacedBy(4.dp), Alignment.Start) {
            entries.forEach { entry ->
                if (entry.gapBefore) Spacer(Modifier.height(8.dp))
                // Non-tab entries can also match selectedKey and show as selected.
                val selected = entry.key == selectedKey
                val interactive = if (entry.tab) {
                    Modifier.selectable(
                        selected,
                        onClick = entry.onClick,
                        role = Role.Tab,
                    )
                } else {
                    Modifier.clickable(
                        onClick = entry.onClick,
                        role = Role.Button,
                    )
                }
                Row(
                    Modifier.fillMaxWidth().height(IslandPill.height)
                        .onPlaced {
                            val rect = it.boundsInParent()
                            // Only the horizontal extent is stored, keyed by entry key. onPlaced
                            // comes before the horizontal padding, so the range covers the full
                            // row width. Entries sharing a key overwrite each other, and keys of
                            // removed entries stay in the map.
                            pillBounds[entry.key] = rect.left to rect.right
                        }
                        .clip(RoundedCornerShape(50))
                        .then(interactive)
                        .semantics(mergeDescendants = true) {
                            // Tab entries report selection through the selected property. Button
                            // entries have no such state, so a state description carries it
                            // instead.
                            if (entry.tab) {
                                this.selected = selected
                            } else {
                                role = Role.Button
                                stateDescription = if (selected) "Selected" else "Not selected"
                            }
                        }
                        .padding(horizontal = if (compact) 0.dp else 14.dp),
                    if (compact) Arrangement.Center else Arrangement.Start,
                    Alignment.CenterVertically,
                ) {
                    // A fixed 28dp icon slot keeps icons aligned in both compact and full layouts.
                    Box(Modifier.size(28.dp), Alignment.Center) { entry.icon(selected) }
                    // Compact mode hides labels. The row then centres the icon and drops its
                    // horizontal padding.
                    if (!compact) {
                        Spacer(Modifier.width(12.dp))
                        Text(
                            entry.label,
                            color = if (selected) tokens.selected else tokens.text,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
