/*
 * Draws one record of a mode's list as a tappable card inside a lazy list item.
 * ExpandedItemContent finds the record by index and builds a click callback that asks the view
 * model to open it. It passes both to RecordCard, which draws the title and a one-line summary.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.ModeRecord
import app.momentum.design.Momentum
import app.momentum.design.tr

@Composable
private fun ExpandedItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<ModeRecord>,
    mode: SpaceMode,
    vm: ModesViewModel,
) {
    // i must be a valid index into items; an out-of-range index throws IndexOutOfBoundsException.
    val rec = items[i]
    // The click lambda is remembered per view model, mode and record.
    val onOpen = remember(vm, mode, rec) { { vm.open(mode.id, rec) } }
    RecordCard(mode.id, rec, onOpen)
}

/** One record of a mode as a card: its title (or the mode's name for it), status and a line of its body. */
@Composable
private fun RecordCard(mode: String, rec: ModeRecord, onOpen: () -> Unit) {
    val tokens = Momentum.tokens
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tokens.surface)
            .clickable(onClickLabel = tr("Open"), onClick = onOpen)
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // A title that is empty or only whitespace falls back to the title of the mode found by
        // modeById, and long titles are cut with an ellipsis.
        Text(rec.title.ifBlank { modeById(mode).title }, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall)
        // Drops blank parts and joins the rest with a middle dot. For example, status "Draft" and
        // body "Call\nlater" give "Draft · Call", and a blank status gives just "Call".
        val line = listOf(rec.status, rec.body.lineSequence().firstOrNull().orEmpty()).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
        // When both parts are blank, the second line is left out and only the title shows.
        if (line.isNotEmpty()) {
            Text(line, color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
    }
}
