package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.momentum.design.IslandItem
import app.momentum.design.IslandPill
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.confirmedPop
import app.momentum.design.tr

/**
 * Draws the tab strip inside a horizontally scrolling box, with a sliding pill behind the selected
 * tab. Action items act as buttons and can never be the selected tab.
 */
@Composable
fun BoxScope.TabStripContent(
    items: List<IslandItem>,
    selectedId: String,
    pillBounds: SnapshotStateMap<String, Pair<Float, Float>>,
    badges: Map<String, Int>,
    onSelect: (IslandItem) -> Unit,
    tabWidth: Dp,
    expanded: Boolean,
    tokens: MomentumTokens,
) {
    // An action item never counts as selected, even if its id equals selectedId. This is null when
    // no regular tab matches.
    val selectedItem = items.firstOrNull { it.id == selectedId && !it.action }

    Box(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(6.dp)
    ) {
        // Drawn before the Row so it sits behind the tabs. It gets null when nothing is selected
        // or when pillBounds has no entry yet for the selected id.
        SlidingPill(
            pair = selectedItem?.let { pillBounds[it.id] },
            active = false,
        )
        Row(
            Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items.forEach { item ->
                val selected = item.id == selectedId && !item.action
                // Items with no entry in badges count as 0, so they show no badge.
                val badge = badges[item.id] ?: 0
                val interactionModifier =
                    if (item.action) {
                        // Action items get button semantics rather than tab selection, so they
                        // stay out of the selectable group's state.
                        Modifier.clickable(onClickLabel = item.label, role = Role.Button) { onTabActionClick(onSelect, item) }
                    } else {
                        Modifier.selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onTabSelectClick(onSelect, item) },
                        )
                    }
                // Every item, action or not, passes its placement to onTabPlaced along with
                // pillBounds. The clip is applied after onPlaced and before the click modifier, so
                // the ripple follows the rounded shape.
                Row(
                    Modifier
                        .height(IslandPill.height)
                        .widthIn(min = tabWidth)
                        .onPlaced { coordinates -> onTabPlaced(pillBounds, item, coordinates) }
                        .clip(RoundedCornerShape(50))
                        .then(interactionModifier)
                        .semantics(mergeDescendants = true) { onTabSemantics(item, badge, selected, this) }
                        .padding(horizontal = if (expanded) 16.dp else 0.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        if (item.action) {
                            // Action icons always use the selected style with the action tint, and
                            // are 16 dp larger than tab icons.
                            RoleIcon(item.role, null, selected = true, tint = tokens.action, size = IslandPill.icon + 16.dp)
                        } else {
                            RoleIcon(
                                item.role,
                                null,
                                Modifier.confirmedPop(selected),
                                selected,
                                if (selected) tokens.selected else tokens.text.copy(alpha = 0.86f),
                                IslandPill.icon,
                            )
                        }
                        // Zero or negative counts hide the badge.
                        if (badge > 0) {
                            Box(
                                Modifier
                                    .offset(11.dp, (-10).dp)
                                    .height(18.dp)
                                    .widthIn(min = 18.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(tokens.error)
                                    .padding(horizontal = 4.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Counts above 9 collapse, so 12 shows as "9+".
                                Text(
                                    if (badge > 9) "9+" else badge.toString(),
                                    color = Color.White,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    // Labels appear only when expanded, and never for action items.
                    if (expanded && !item.action) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            tr(item.label),
                            color = if (selected) tokens.selected else tokens.text,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}
