/*
 * Draws a one-row tablet header with a title, a middle area and an optional call-to-action button,
 * and sizes each part from the current pane width. The items list is split once: the first item
 * flagged as an action feeds the trailing button, and the rest feed the tab strip unless the
 * caller passes its own center content. Selection leaves the bar only through onSelect, and the
 * bar keeps no state beyond its remembered click and semantics lambdas. Caller actions are always
 * placed last in the row.
 */
@file:JvmName("TabletTopBarKt")

package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import app.momentum.design.IslandItem
import app.momentum.design.IslandPill
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon

// The tablet top bar: a title, the tab strip of non-action items, and the action item's
// button, which is compact or wide depending on the pane width (LocalPaneWidth, TabStrip
// and the tabletTopBar* helpers are in TabletShell.kt).

@Composable
internal fun TabletTopBar(
    title: String,
    items: List<IslandItem>,
    selected: String,
    onSelect: (String) -> Unit,
    badges: Map<String, Int> = emptyMap(),
    labels: Boolean? = null,
    center: (@Composable RowScope.() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val T = Momentum.tokens
    val nonAction = items.filterNot { it.action }
    // Only the first action item is used, and any later items flagged as actions appear in neither
    // the strip nor the button.
    val action = items.firstOrNull { it.action }
    // narrow when the pane is under 700dp; an unset pane width counts as wide
    val narrow = LocalPaneWidth.current.takeOrElse { 1000.dp } < 700.dp
    // Status-bar insets are applied before heightIn, so the 64dp minimum covers the row below the
    // status bar, including its 4dp vertical padding.
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 64.dp)
            .padding(start = 20.dp, end = 12.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title stays on one line with an ellipsis and is capped at 120dp on narrow panes or
        // 220dp on wide ones, so the tabs get most of the width.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold, color = T.text, maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .widthIn(max = if (narrow) 120.dp else 220.dp)
                .semantics { tabletTopBarHeading() },
        )
        // A caller-supplied center replaces the tab strip and gets no weight, so it takes only its
        // content's width. The default Box takes weight 1, which pushes the action button and the
        // actions to the end of the row.
        if (center != null) center()
        else Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (nonAction.isNotEmpty())
                // An explicit labels argument wins. When labels is null, labels show only on wide
                // panes: a 900dp pane shows them and a 600dp pane hides them.
                TabStrip(nonAction, selected, onSelect, badges, labels ?: !narrow)
        }
        action?.let { a ->
            if (narrow) {
                // narrow panes get an icon-only 48dp circle
                val compactClick = remember(onSelect, a) { { tabletTopBarSelectFromMenu(onSelect, a) } }
                val compactSemantics: SemanticsPropertyReceiver.() -> Unit = remember(a) { { tabletTopBarDescribeIsland(a) } }
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(50))
                        .clickable(role = Role.Button, onClickLabel = a.label, onClick = compactClick)
                        .semantics { compactSemantics() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no content description and is drawn 16dp larger than the pill
                    // icon size. The item's label reaches accessibility through onClickLabel and
                    // the semantics block.
                    RoleIcon("create-plus", contentDescription = null, tint = T.action, size = IslandPill.Icon + 16.dp)
                }
            } else {
                // The wide pill calls the pill-selection helper, while the compact circle above
                // calls the menu-selection helper, so the two layouts report selection through
                // different paths.
                val actionClick = remember(onSelect, a) { { tabletTopBarSelectFromPill(onSelect, a) } }
                Row(
                    Modifier
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(50))
                        .background(T.action)
                        .clickable(role = Role.Button, onClickLabel = a.label, onClick = actionClick)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoleIcon("create-plus", contentDescription = null, tint = T.onAction, size = 22.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(a.label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = T.onAction)
                }
            }
        }
        // Trailing actions follow the action button in both the narrow and the wide layout.
        actions()
    }
}
