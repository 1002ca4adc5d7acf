/*
 * Draws a labelled pill on a TimeRail row for one minute, tinting the rail, pill and text with the
 * theme's selected color.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.Clock
import app.momentum.design.Momentum

// The now-line marker drawn on the timetable rail, with its label in a pill.
@Composable
private fun NowLine(text: String, minute: Int) {
    val tokens = Momentum.tokens
    TimeRail(Clock.time(minute), null, tokens.selected, filled = true) {
        // Modifier order matters here: the outer vertical padding spaces the pill, the clip and
        // 14%-alpha background come next, and the inner padding insets the text within that fully
        // rounded shape.
        Box(
            modifier = Modifier
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(50))
                .background(tokens.selected.copy(alpha = .14f))
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            // The text uses the full selected color, so it stands out against the faint tint of
            // the same color behind it.
            Text(text, color = tokens.selected, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        }
    }
}
