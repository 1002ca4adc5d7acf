/*
 * Wraps the demo payment endpoints of a `CoreClient` and turns each JSON response into a fare,
 * ride payment, wallet or earnings value. Every public call reads the token through `session()`
 * while building its request arguments, so a signed-out user gets an error before anything is
 * sent. Ride ids go through `checked()` before they are placed in a path. The parsers use optional
 * JSON reads, so absent fields become defaults instead of exceptions.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the demo payment endpoints: fare estimates, ride payment,
 * wallet balance and driver earnings.
 */
class DemoPayClient(private val pay: CoreClient, private val token: () -> String?) {
    /**
     * The token is read again on each call, so a sign-out takes effect on the next request and
     * raises `CoreError` 401.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /** Fare estimate for a prospective route. */
    suspend fun estimate(pickup: RidePlace, destination: RidePlace): DemoFare =
        fare(
            pay.get(
                "/api/demo/estimate?pickupLat=${pickup.lat}&pickupLon=${pickup.lon}&destinationLat=${destination.lat}&destinationLon=${destination.lon}",
                session(),
            ),
        )

    /** The fare for an existing ride. */
    suspend fun rideFare(rideId: String): DemoFare =
        fare(pay.get("/api/demo/rides/${checked(rideId)}/fare", session()))

    suspend fun ride(rideId: String): DemoRidePay =
        ridePay(pay.get("/api/demo/rides/${checked(rideId)}", session()))

    suspend fun setMethod(rideId: String, method: String): DemoRidePay =
        ridePay(pay.post("/api/demo/rides/${checked(rideId)}/method", JSONObject().put("method", method), session()))

    /** Pay for a ride; `requestId` is sent along with the payment request. */
    suspend fun payRide(rideId: String, requestId: String): DemoRidePay =
        ridePay(pay.post("/api/demo/rides/${checked(rideId)}/pay", JSONObject().put("requestId", requestId), session()))

    suspend fun wallet(): DemoWallet = wallet(pay.get("/api/demo/wallet", session()))

    suspend fun topUp(amountPaise: Long): DemoWallet =
        wallet(pay.post("/api/demo/wallet/topup", JSONObject().put("amountPaise", amountPaise), session()))

    suspend fun earnings(): DemoEarnings {
        val j = pay.get("/api/demo/driver/earnings", session())
        return DemoEarnings(j.optInt("todayTrips"), j.optLong("todayPaise"), j.optLong("cashPaise"), j.optLong("walletPaise"))
    }

    // The id is interpolated into a path — never let a malformed one through.
    private fun checked(id: String): String {
        // Accepts exactly 36 characters made up only of lowercase hex digits and hyphens, so an
        // uppercase id or one containing "/" fails with `IllegalArgumentException`.
        require(id.matches(Regex("[0-9a-f-]{36}"))) { "Unexpected ride id." }
        return id
    }

    private fun fare(j: JSONObject): DemoFare {
        // A missing "lines" array yields an empty list. A line without "paise" becomes 0.
        val arr = j.optJSONArray("lines") ?: JSONArray()
        return DemoFare(
            lines = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                o.optString("label") to o.optLong("paise")
            },
            totalPaise = j.optLong("totalPaise"),
            distanceKm = j.optDouble("distanceKm"),
            durationMin = j.optInt("durationMin"),
            source = j.optString("source"),
            fareCard = j.optString("fareCard"),
        )
    }

    private fun ridePay(j: JSONObject): DemoRidePay {
        // `receipt` is null when the key is absent or is not an object.
        val r = j.optJSONObject("receipt")
        return DemoRidePay(
            method = j.optString("method", "cash"),
            paid = j.optBoolean("paid"),
            receipt = r?.let { DemoReceipt(it.optString("id"), it.optLong("amountPaise"), it.optString("method"), it.optString("issuedAt")) },
        )
    }

    private fun wallet(j: JSONObject): DemoWallet {
        // A missing "transactions" array gives an empty list, and a missing balance reads as 0.
        val arr = j.optJSONArray("transactions") ?: JSONArray()
        return DemoWallet(
            balancePaise = j.optLong("balancePaise"),
            transactions = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                o.optString("label") to o.optLong("amountPaise")
            },
        )
    }
}
