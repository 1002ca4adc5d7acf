package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens

// The Stop composable: a tappable row with a coloured dot, an uppercase label
// and a title, drawn with the app's tokens.
@Composable
private fun Stop(label: String, value: String?, dot: Color, active: Boolean, onClick: () -> Unit) {
    val tokens = Momentum.tokens
    // Clickable comes before padding, so the whole row, padding included and at least 60dp tall,
    // takes taps. The active tint is stronger on dark themes (0.14 alpha against 0.08).
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(role = Role.Button, onClickLabel = "Choose $label", onClick = { onClick() })
            .background(if (active) tokens.selected.copy(alpha = if (tokens.isDark) .14f else .08f) else Color.Transparent)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping before the background keeps the colour inside a circle rather than a 12dp
        // square.
        Box(Modifier.size(12.dp).clip(CircleShape).background(dot))
        Column(Modifier.padding(start = 14.dp)) {
            // With label "Pickup", this shows "PICKUP", the empty prompt reads "Choose pickup",
            // and the click label keeps "Choose Pickup".
            Text(label.uppercase(), color = tokens.muted, style = MaterialTheme.typography.labelSmall)
            // Without a value, show a sentence-cased "Choose <label>" prompt in the muted colour
            Text(value ?: "Choose $label".lowercase().replaceFirstChar { it.uppercase() }, color = if (value == null) tokens.muted else tokens.text, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        }
    }
}
