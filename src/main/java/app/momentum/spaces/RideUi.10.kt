package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.rupees
import app.momentum.design.Momentum
import app.momentum.design.tr

@Composable
private fun Receipt(
    title: String,
    amountPaise: Long,
    id: String?,
    note: String,
) {
    val m = Momentum.tokens
    // The success tint is stronger in dark theme (16% versus 10% alpha) so the card stays visible
    // against dark backgrounds.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(m.success.copy(alpha = if (m.isDark) 0.16f else 0.10f))
            .padding(16.dp)
            // Announce the receipt politely to accessibility services when it appears.
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text(
            "$title ✓",
            style = MaterialTheme.typography.titleMedium,
            color = m.success,
            fontWeight = FontWeight.SemiBold,
        )
        // The amount is passed in paise and formatted by rupees.
        Text(
            rupees(amountPaise),
            style = MaterialTheme.typography.headlineSmall,
            color = m.text,
        )
        // With a null id the receipt line is left out entirely rather than shown blank.
        if (id != null) {
            // Only the first 8 characters of the id are shown, uppercased, so "abc123xyz9"
            // displays as "ABC123XY"; ids of 8 characters or fewer appear whole.
            Text(
                tr("Receipt {0}", id.take(8).uppercase()),
                style = MaterialTheme.typography.bodySmall,
                color = m.muted,
            )
        }
        Text(note, style = MaterialTheme.typography.bodySmall, color = m.muted)
    }
}
