package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import app.momentum.account.RideTrip
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

private fun long(state: MutableLongState): Long {
    return state.longValue
}

fun acceptTrip(model: RideViewModel, trip: RideTrip) {
    model.acceptQuote(trip)
}

fun SemanticsPropertyReceiver.setPoliteLiveRegion() {
    // Polite waits for current speech to end rather than interrupting it.
    liveRegion = LiveRegionMode.Polite
}

// Spells the ride code out character by character, separated by spaces.
fun SemanticsPropertyReceiver.setRideCodeDescription(s: String) {
    // An empty code still gives the full sentence, with nothing between "is" and the period; "K7Q"
    // is read as "K 7 Q".
    contentDescription =
        "Your ride code is ${s.toList().joinToString(" ")}. Share it with your driver at pickup."
}

fun resumeTrip(model: RideViewModel, trip: RideTrip) {
    // Unlike finishTrip, this sets the trip's pickup and destination on the model before done
    // runs.
    model.setPickup(trip.pickup)
    model.setDestination(trip.destination)
    model.done(trip)
}

fun finishTrip(model: RideViewModel, trip: RideTrip) {
    model.done(trip)
}

@Composable
fun RowScope.CloseButtonLabel(tokens: MomentumTokens) {
    Text(tr("Close"), color = tokens.muted)
}
