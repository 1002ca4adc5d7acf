package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.rupees
import app.momentum.design.Momentum
import app.momentum.design.tr

// Payment method chooser of the ride screen. Only in demo mode does it show
// the pay-with label and a row of selectable payment options (cash and the
// demo wallet).
@Composable
private fun PayChoice(model: RideViewModel) {
    val tokens = Momentum.tokens
    // Nothing is emitted unless demoPay is set, not even the label, so the chooser vanishes
    // entirely outside demo mode.
    if (!model.demoPay) return
    Text(tr("Pay with"), color = tokens.muted, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // An option is selected when it matches the ride's payment method, falling back to
        // model.method while ridePay is null. The wallet option shows its balance only when a
        // wallet is loaded.
        listOf(
            "cash" to "Cash",
            "wallet" to "Momentum Pay · demo" +
                (model.wallet?.let { " (${it.balancePaise.rupees()})" } ?: ""),
        ).forEach { (code, labelKey) ->
            val selected = (model.ridePay?.method ?: model.method) == code
            // The RadioButton role makes accessibility services announce these chips as a
            // single-choice group.
            Text(
                tr(labelKey),
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (selected) {
                            // The tint is stronger on dark themes (0.22 versus 0.14 alpha).
                            tokens.selected.copy(alpha = if (tokens.isDark) 0.22f else 0.14f)
                        } else {
                            tokens.surface
                        },
                    )
                    .clickable(role = Role.RadioButton, onClick = { model.chooseMethod(code) })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = if (selected) tokens.selected else tokens.text,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
