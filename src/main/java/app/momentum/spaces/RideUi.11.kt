package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.RideTrip
import app.momentum.design.Momentum
import app.momentum.design.tr

@Composable
private fun Title(title: String) {
    // Marked as a heading so accessibility services can jump between headings. The title passes
    // through tr, while Route shows pickup and destination titles as given.
    Text(
        tr(title),
        style = MaterialTheme.typography.headlineSmall,
        color = Momentum.tokens.text,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * Pickup is always the first row and destination the second. Only order and dot colour tell them
 * apart, so change both rows together.
 */
@Composable
private fun Route(trip: RideTrip) = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    val tokens = Momentum.tokens
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 10.dp text inset equals the 10.dp dot, so each label sits one dot-width from its
        // marker.
        Box(Modifier.size(10.dp).clip(CircleShape).background(tokens.success))
        Text(
            trip.pickup.title,
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(tokens.selected))
        Text(
            trip.destination.title,
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}
