package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

// Rich text caption folded to a line limit, with a "more" link that expands it
// when the text overflows.
@Composable
fun FoldedCaption(
    raw: String, style: TextStyle, color: Color, modifier: Modifier = Modifier,
    lines: Int = 3, moreColor: Color = Momentum.tokens.muted, inlineMore: Boolean = false,
) {
    // Saved across recreation but keyed on raw, so a new caption starts collapsed again.
    var expanded by rememberSaveable(raw) { mutableStateOf(false) }
    // Not saved: it is only reported by RichText's layout, so it is filled in again after
    // recreation.
    var overflows by remember(raw) { mutableStateOf(false) }
    if (inlineMore && !expanded) {
        // Collapsed: text + "more" on one line.
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets a short caption stay narrow while a long one shrinks to leave room
            // for "more".
            Box(Modifier.weight(1f, fill = false)) {
                RichText(raw, style, color, lines = lines,
                    onOverflowChange = { overflows = it })
            }
            if (overflows) {
                Text(
                    tr("more"), color = moreColor,
                    style = style.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable(onClickLabel = "Show the whole caption") { expanded = true }
                        .padding(start = 6.dp, top = 4.dp, bottom = 4.dp)
                )
            }
        }
    } else {
        Column(modifier) {
            // Overflow is only recorded while collapsed, so expanding keeps the last collapsed
            // value.
            RichText(
                raw, style, color,
                lines = if (expanded) Int.MAX_VALUE else lines,
                onOverflowChange = { if (!expanded) overflows = it },
            )
            // Once expanded, this composable offers no way to fold the caption again.
            if (overflows && !expanded) {
                Text(
                    tr("more"), color = moreColor,
                    style = style.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable(onClickLabel = "Show the whole caption") { expanded = true }
                        .padding(vertical = 4.dp),
                )
            }
        }
    }
}
