package app.momentum.spaces

import app.momentum.account.RideTrip
import org.json.JSONObject

/**
 * Accepts the trip's quote at its current version and refreshes when the send succeeds.
 * Does nothing when the trip has no quote.
 */
suspend fun RideViewModel.acceptQuote(trip: RideTrip) {
    val q = trip.quote ?: return
    val payload = JSONObject().put("rideId", trip.id).put("quoteVersion", q.version)
    // refresh runs only when send reports success; otherwise state is left as it is.
    if (send("accept_quote", payload)) refresh()
}
