/*
 * Draws one safety notice as a rounded card inside a lazy list item, taking the notice from the
 * list by index. Broadcast notices get a warning-tinted background and icon, and all other notices
 * use the surface and selected colors. The card shows a header row with sender and relative time,
 * then a bold title, then the body when it has text.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.momentum.account.SafetyNotice
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon

@Composable
internal fun LazyItemScope.SafetyNoticesItemContent(
    items: List<SafetyNotice>,
    tokens: MomentumTokens,
    index: Int,
) {
    // The index must lie within items, or the list lookup throws.
    val notice = items[index]
    // Only the exact string "broadcast" picks warning styling; any other type, including other
    // casing, uses the default look.
    val broadcast = notice.type == "broadcast"
    // Clipping comes before background so the fill follows the 20 dp corners, and padding comes
    // last so it insets the content rather than the fill.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(if (broadcast) tokens.warning.copy(alpha = 0.14f) else tokens.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RoleIcon("shield-check", null, tint = if (broadcast) tokens.warning else tokens.selected, size = 18.dp)
            Text(
                "${notice.from} · ${ago(notice.at)}",
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                color = tokens.muted,
            )
        }
        Text(notice.title, style = MaterialTheme.typography.titleMedium, color = tokens.text, fontWeight = FontWeight.Bold)
        // A blank body is skipped so no empty line and extra 6 dp gap appear under the title.
        if (notice.body.isNotBlank()) {
            Text(notice.body, style = MaterialTheme.typography.bodyMedium, color = tokens.text)
        }
    }
}
