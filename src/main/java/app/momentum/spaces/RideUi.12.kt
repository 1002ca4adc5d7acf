package app.momentum.spaces

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.RideTrip
import app.momentum.design.Momentum
import app.momentum.design.tr

/** Full-width, rounded primary action button. */
@Composable
private fun Primary(label: String, enabled: Boolean, onClick: () -> Unit) {
    val t = Momentum.tokens
    val shape = RoundedCornerShape(28.dp)
    val colors = ButtonDefaults.buttonColors(
        containerColor = t.action, contentColor = t.onAction,
        disabledContainerColor = t.raised, disabledContentColor = t.muted,
    )
    Button(
        onClick = onClick, enabled = enabled, shape = shape, colors = colors,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) {
        Text(tr(label), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** A quiet text action that cancels the given ride. */
@Composable
private fun CancelRow(model: RideViewModel, trip: RideTrip) {
    val t = Momentum.tokens
    // The lambda is remembered per model and trip, so recompositions reuse the same onClick
    // instance and a new one is built only when either key changes.
    val cancel = remember(model, trip) { { model.cancel(trip) } }
    // No cancel clicks are accepted while model.busy is true.
    TextButton(onClick = cancel, enabled = !model.busy) {
        Text(tr("Cancel ride"), color = t.error)
    }
}
