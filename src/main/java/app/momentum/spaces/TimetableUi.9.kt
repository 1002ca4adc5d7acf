/*
 * Draws small timetable pieces with Compose: an icon-and-text line, a pill-shaped tag, and the row
 * for a free gap in an agenda. All colours come from Momentum.tokens. The free-gap row wraps its
 * pill in TimeRail and switches tint, border, weight and label on now.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.Agenda
import app.momentum.account.Clock
import app.momentum.design.Momentum
import app.momentum.design.tr

/**
 * The icon is decorative (null description) and muted like the text. The leading space spaces the
 * text from the icon, and the text is cut to one line with an ellipsis.
 */
@Composable
private fun Meta(icon: ImageVector, text: String, modifier: Modifier) {
    val t = Momentum.tokens
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), tint = t.muted)
        Text(
            " " + text,
            style = MaterialTheme.typography.bodySmall,
            color = t.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun Tag(text: String, bg: Color, fg: Color) {
    // RoundedCornerShape(50) is in percent, which gives a full pill. clip runs before background,
    // so the fill follows the rounded shape.
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 3.dp),
    ) { Text(text, style = MaterialTheme.typography.labelMedium, color = fg, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

// Free gap between entries; highlighted when it is the current slot.
@Composable
internal fun FreeRow(f: Agenda.Free, now: Boolean, nextIn: Int?) {
    val t = Momentum.tokens
    TimeRail(null, null, if (now) t.selected else null, now) {
        // For the current slot the fill is the selected colour at alpha 0.14 with a 1dp half-alpha
        // border. Otherwise it is the raised colour at 0.7 with no border.
        Box(
            Modifier
                .padding(vertical = 2.dp)
                .clip(RoundedCornerShape(50))
                .background((if (now) t.selected else t.raised).copy(alpha = if (now) 0.14f else 0.7f))
                .then(if (now) Modifier.border(1.dp, t.selected.copy(alpha = 0.5f), RoundedCornerShape(50)) else Modifier)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // The " · next" suffix is added only when nextIn is non-null. A slot that is not
            // current shows its length from f.minutes instead.
            val label = if (now) {
                tr("Now · free until {0}", Clock.time(f.end)) + (if (nextIn != null) " · " + tr("next {0}", inMin(nextIn)) else "")
            } else {
                tr("Free · {0}", dur(f.minutes))
            }
            Text(
                label,
                style = MaterialTheme.typography.labelLarge,
                color = if (now) t.selected else t.muted,
                fontWeight = if (now) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
