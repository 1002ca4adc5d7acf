/*
 * Renders a Day/Week segmented control whose state is owned by the caller, which passes the
 * current mode in and receives taps through the callback; nothing is stored here.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

// Pill-shaped Day/Week toggle; the selected segment is highlighted and marked as selected for accessibility.
@Composable
private fun Segmented(week: Boolean, set: (Boolean) -> Unit) {
    val t = Momentum.tokens
    // RoundedCornerShape(50) means 50 percent corners, so the row and each segment are full pills
    // at any height, and the 3.dp padding leaves a rim of the raised colour around the highlighted
    // segment.
    Row(Modifier.clip(RoundedCornerShape(50)).background(t.raised).padding(3.dp)) {
        // Each pair ties the Boolean sent to set to its label: false is Day and true is Week, so
        // week = true makes only the second segment active.
        listOf(false to tr("Day"), true to tr("Week")).forEach { (value, label) ->
            val active = week == value
            // Tapping calls set(value) even on the already active segment, and heightIn keeps each
            // segment at least 40.dp tall.
            Box(
                Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(50)).background(if (active) t.selected else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { set(value) }
                    .semantics { selected = active }
                    .padding(horizontal = 14.dp),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) { Text(label, color = if (active) t.onAction else t.text, style = MaterialTheme.typography.labelLarge) }
        }
    }
}
