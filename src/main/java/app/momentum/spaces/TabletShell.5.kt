package app.momentum.spaces

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import app.momentum.design.GlassPreferences
import app.momentum.design.GlassSurface
import app.momentum.design.IslandItem
import app.momentum.design.IslandPill
import app.momentum.design.Momentum

private fun SemanticsPropertyReceiver.tabletTopBarHeading() {
    heading()
}

/**
 * Passes only the id, so selection matches by id, not label.
 */
private fun tabletTopBarSelectFromPill(
    onSelect: (String) -> Unit,
    item: IslandItem,
) {
    onSelect(item.id)
}

private fun SemanticsPropertyReceiver.tabletTopBarDescribeIsland(item: IslandItem) {
    contentDescription = item.label
}

private fun tabletTopBarSelectFromMenu(
    onSelect: (String) -> Unit,
    item: IslandItem,
) {
    onSelect(item.id)
}

/**
 * Tab strip on a glass pill. It narrows to the pill height when nothing is selected
 * and labels are hidden; otherwise it uses the full pill width.
 */
@Composable
fun TabStrip(
    tabs: List<IslandItem>,
    selected: String,
    onSelect: (String) -> Unit,
    badges: Map<String, Int> = emptyMap(),
    labels: Boolean = true,
) {
    val t = Momentum.tokens
    val solid = GlassPreferences.rememberSolid()
    // Remembered, so per-tab press state keyed by id survives recomposition.
    val pressedId = remember { mutableStateMapOf<String, Int>() }
    // Collapses to the pill height only when nothing is selected and labels are off; either a
    // selection or visible labels keeps the full width.
    val targetWidth = if (selected.isEmpty() && !labels) IslandPill.height else IslandPill.width

    // The solid preference disables the glass effect; 50 percent corners keep the ends fully
    // round.
    GlassSurface(
        shape = RoundedCornerShape(50),
        glass = !solid,
    ) {
        tabStripContent(
            tabs,
            selected,
            pressedId,
            badges,
            onSelect,
            targetWidth,
            labels,
            t,
            this,
        )
    }
}
