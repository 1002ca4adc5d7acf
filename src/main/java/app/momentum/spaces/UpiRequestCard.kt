/*
 * Draws one UPI request as a padded column: a title with the requester and the amount, an optional
 * note, and a row with Pay and Decline buttons that pass the request to the view model's
 * payRequest or decline.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.momentum.account.UpiRequest
import app.momentum.design.MomentumTokens
import app.momentum.spaces.UpiViewModel.Companion.rupees

@Composable
internal fun UpiRequestCard(request: UpiRequest, tokens: MomentumTokens, upi: UpiViewModel) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The amount is held in paise and turned into text by the view model's rupees helper, and
        // the Pay label reuses that same text.
        Text("${request.requesterName} requests ${rupees(request.amountPaise)}", style = MaterialTheme.typography.titleMedium, color = tokens.text)
        // A blank or whitespace-only note is skipped, so no empty line takes up space.
        if (request.note.isNotBlank()) {
            Text(request.note, style = MaterialTheme.typography.bodyMedium, color = tokens.muted)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { upi.payRequest(request) },
                colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
                modifier = Modifier.heightIn(min = 44.dp)
            ) { Text("Pay ${rupees(request.amountPaise)}") }
            // Decline is a text button in the muted color, so it stands out less than the
            // action-colored Pay button, and both keep a 44 dp minimum height.
            TextButton(
                onClick = { upi.decline(request) },
                modifier = Modifier.heightIn(min = 44.dp)
            ) { Text("Decline", color = tokens.muted) }
        }
    }
}
