package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.DemoFare
import app.momentum.account.rupees
import app.momentum.design.Momentum
import app.momentum.design.tr

// --- Fare card --------------------------------------------------------------

// Title and total always show; distance, duration and the per-line breakdown
// only when a fare is present.
@Composable
private fun FareCard(fare: DemoFare?, totalPaise: Long, title: String) {
    val tokens = Momentum.tokens
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(tokens.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight gives this column all spare width, which pushes the distance and duration
            // column to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(tr(title), color = tokens.muted, style = MaterialTheme.typography.labelLarge)
                // The total comes from totalPaise, not from summing fare.lines, so it still shows
                // when fare is null.
                Text(
                    rupees(totalPaise),
                    color = tokens.text,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.displaySmall
                )
            }
            if (fare != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "%.1f".format(fare.distanceKm) + " km",
                        color = tokens.text,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "about ${fare.durationMin} min",
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        if (fare != null) {
            // Rows follow the list order. An empty list draws no rows, but the footer below still
            // shows.
            fare.lines.forEach { (label, paise) ->
                Row {
                    // Weight pushes each amount to the right, so the amounts line up in one
                    // column.
                    Text(tr(label), color = tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    Text(rupees(paise), color = tokens.text, style = MaterialTheme.typography.bodySmall)
                }
            }
            Text(
                "${fare.fareCard} · ${fare.source}. Demo fare card, not real pricing.",
                color = tokens.warning,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
