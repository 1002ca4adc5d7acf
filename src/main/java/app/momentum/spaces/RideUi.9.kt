package app.momentum.spaces

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.RideTrip
import app.momentum.account.rupees
import app.momentum.design.Momentum
import app.momentum.design.tr

// Completed screen: shows the ride's arrival, fare, payment state and rating prompt.
@Composable
private fun Completed(model: RideViewModel, trip: RideTrip) {
    val tokens = Momentum.tokens
    // A missing total shows as zero rupees in every pay prompt and receipt rather than hiding
    // them.
    val fare = trip.totalPaise ?: 0L
    val ridePay = model.ridePay
    // With no ride payment state, the ride is treated as cash.
    val payment = ridePay?.method ?: "cash"
    val demoPaid = ridePay?.paid == true
    // Either a paid demo wallet or a cash payment confirmed on the trip counts as paid; this
    // drives the fare label and the final button.
    val paid = demoPaid || trip.paymentStatus == "confirmed"
    Title("You've arrived")
    Text(trip.destination.title, color = tokens.muted, style = MaterialTheme.typography.bodyLarge)
    FareCard(model.rideFare, fare, label = if (paid) "Paid" else "Fare")

    // Receipt amount falls back to the fare, and the receipt id may be absent.
    if (payment == "wallet" && ridePay?.paid == true) {
        Receipt("Paid with Momentum Pay (demo)", ridePay.receipt?.amountPaise ?: fare, ridePay.receipt?.id,
            "Demo money only. No real payment was made.")
    } else if (payment == "wallet") {
        Primary("Pay " + rupees(fare) + " with Momentum Pay", enabled = !model.busy, onClick = { model.payRideWithDemoWallet(trip) })
        model.wallet?.let { Text(tr("Demo balance {0}", rupees(it.balancePaise)), color = tokens.muted, style = MaterialTheme.typography.bodySmall) }
        // The UPI and cash fallbacks appear only when the error text contains this exact phrase,
        // so rewording that error message hides them.
        if (model.error?.contains("Not enough demo balance") == true) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { model.loadGateway("upi") },
                ) { Text(tr("Pay with UPI"), color = tokens.text) }
                OutlinedButton(
                    onClick = { model.payRideWithCash() },
                ) { Text(tr("Use cash instead"), color = tokens.text) }
            }
        }
    } else if (trip.paymentStatus == "confirmed") {
        Receipt("Paid in cash", trip.receiptPaise ?: fare, null, "You and your driver both confirmed the cash payment.")
    } else if (trip.paymentStatus == "driver_declared") {
        Text(tr("Your driver says they received {0} in cash.", rupees(fare)), color = tokens.text, style = MaterialTheme.typography.titleMedium)
        Primary("Yes, I paid " + rupees(fare) + " cash", enabled = !model.busy, onClick = { model.respondToCashDeclaration(trip, "confirm") })
    } else {
        Text(
            "Pay " + rupees(fare) + " in cash to " + (model.driverName(trip) ?: "your driver") + ". They'll confirm in their app.",
            color = tokens.text,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    if (trip.ratingByPassenger == null) {
        Text(tr("How was your ride?"), color = tokens.muted, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (star in 1..5) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .border(1.dp, tokens.border.copy(alpha = 0.4f), CircleShape)
                        .clickable(role = Role.Button, onClick = { model.rateRide(trip, star) })
                        .semantics {
                            // One star gets a singular description and two to five get the plural.
                            contentDescription = if (star == 1) tr("1 star") else tr("{0} stars", star.toString())
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("★", color = tokens.warning, style = MaterialTheme.typography.titleLarge) }
            }
        }
    } else {
        Text(tr("Thanks for rating ★{0}", trip.ratingByPassenger), color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
    }
    // Both branches call completeNow, so leaving never waits on payment; only the button's
    // emphasis changes.
    if (paid) Primary("Done", enabled = true, onClick = { model.completeNow(trip) })
    else TextButton(onClick = { model.completeNow(trip) }) { Text(tr("Back to Momentum"), color = tokens.muted) }
}
