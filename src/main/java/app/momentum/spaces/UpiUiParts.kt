package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/** Says at the top of each UPI list that this is the demo service and no real money moves. */
@Composable
internal fun DemoBanner() {
    val tokens = Momentum.tokens
    Text(
        tr("Momentum UPI · demo. No real money moves."),
        color = tokens.warning,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(tokens.raised, RoundedCornerShape(12.dp))
            .padding(12.dp),
    )
}

/** A UPI list section's heading. */
@Composable
internal fun SectionTitle(title: String) {
    Text(
        tr(title),
        color = Momentum.tokens.muted,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}
