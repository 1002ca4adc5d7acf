/*
 * Talks to the managed ride endpoints and turns their JSON replies into RideSnapshot and RideRoute
 * values. Every request first gets a token from session(), which throws CoreError 401 when the
 * token provider returns null. snapshot() and command() both end in parse(); command() reads the
 * snapshot from the reply's "snapshot" object. The companion's readers use opt* lookups, so most
 * missing fields become empty text, zero, false or null instead of errors.
 */
package app.momentum.account

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Client for the managed `/api/v2/ride` endpoints. */
class RideClient(private val core: CoreClient, private val token: () -> String?) {
    /**
     * The provider is asked on each request, so a sign-out between calls shows up at the next
     * call.
     */
    private fun session() = token() ?: throw CoreError(401, "You're signed out.")

    suspend fun snapshot(): RideSnapshot =
        parse(core.get("/api/v2/ride/managed/snapshot", session()))

    /**
     * With the default, each call gets a new random commandId; to send one command twice under the
     * same identity, the caller must pass the earlier id.
     */
    suspend fun command(type: String, body: JSONObject = JSONObject(), commandId: String = newCommandId()): RideSnapshot {
        // Copying the body through its text keeps the put calls below from changing the caller's
        // object; type and commandId replace any keys of the same name in body.
        val payload = JSONObject(body.toString())
            .put("type", type)
            .put("commandId", commandId)
        return parse(core.post("/api/v2/ride/managed/commands", payload, session()).getJSONObject("snapshot"))
    }

    /** Route for a ride; points are (lat, lon) pairs taken from the [lon, lat] coordinates. */
    suspend fun navigation(rideId: String): RideRoute {
        val response = core.post(
            "/api/v2/ride/managed/navigation",
            JSONObject().put("rideId", rideId),
            session(),
        )
        val geometry = response.optJSONObject("geometry")
        // A reply without geometry or coordinates gives an empty point list rather than an error.
        val coordinates = geometry?.optJSONArray("coordinates") ?: JSONArray()
        val points = (0 until coordinates.length()).map { index ->
            val pair = coordinates.getJSONArray(index)
            // Each pair is read as [lon, lat] and swapped, so [2.0, 1.0] becomes (1.0, 2.0).
            pair.getDouble(1) to pair.getDouble(0)
        }
        // optDouble gives NaN when distanceM or durationSec is absent.
        return RideRoute(
            distanceM = response.optDouble("distanceM"),
            durationSec = response.optDouble("durationSec"),
            points = points,
        )
    }

    companion object {
        fun newCommandId(): String = UUID.randomUUID().toString()

        /** A string field, or null when it is blank or the text "null". */
        private fun str(o: JSONObject, k: String): String? =
            o.optString(k).takeIf { it.isNotBlank() && it != "null" }

        /** A place on a trip; a missing object gives empty text and zero coordinates. */
        private fun place(o: JSONObject?): RidePlace = RidePlace(
            title = o?.optString("title").orEmpty(),
            detail = o?.optString("detail").orEmpty(),
            lat = o?.optDouble("lat") ?: 0.0,
            lon = o?.optDouble("lon") ?: 0.0,
        )

        /**
         * A location counts only when "lat" is present; then "lon" is read with getDouble, which
         * throws if it is missing; stale defaults to false.
         */
        private fun loc(o: JSONObject?): RideLocation? = when {
            o != null && o.has("lat") -> RideLocation(o.getDouble("lat"), o.getDouble("lon"), o.optBoolean("stale"))
            else -> null
        }

        internal fun trip(t: JSONObject): RideTrip {
            val quoteJ = t.optJSONObject("quote")
            val ratings = t.optJSONObject("ratings")
            // Only id is required, since getString throws without it. totalPaise is null when fare
            // is absent or its totalPaise is JSON null; paymentStatus falls back to "unpaid" when
            // there is no payment object; driverId, otp and endedAt go through str, so blank text
            // becomes null.
            return RideTrip(
                id = t.getString("id"),
                status = t.optString("status"),
                version = t.optInt("version"),
                passengerId = t.optString("passengerId"),
                driverId = str(t, "driverId"),
                pickup = place(t.optJSONObject("pickup")),
                destination = place(t.optJSONObject("destination")),
                quote = quoteJ?.let { RideQuote(it.optInt("version"), it.optLong("amountPaise"), it.optString("expiresAt")) },
                totalPaise = t.optJSONObject("fare")?.takeIf { !it.isNull("totalPaise") }?.optLong("totalPaise"),
                paymentStatus = t.optJSONObject("payment")?.optString("status") ?: "unpaid",
                receiptPaise = t.optJSONObject("receipt")?.optLong("amountPaise"),
                otp = str(t, "otp"),
                otpVerified = t.optBoolean("otpVerified"),
                driverLocation = loc(t.optJSONObject("driverLocation")),
                ratingByPassenger = tripRating(ratings, "passenger"),
                ratingByDriver = tripRating(ratings, "driver"),
                requestedAt = t.optString("requestedAt"),
                endedAt = str(t, "endedAt"),
                offerExpiresAt = t.optJSONObject("dispatch")?.let { str(it, "expiresAt") },
            )
        }

        /**
         * A rating may be a bare number (5 gives 5, and 0 stays 0) or an object such as
         * {"rating":4} giving 4; an object whose rating is 0 or missing gives null.
         */
        private fun tripRating(obj: JSONObject?, key: String): Int? = when (val v = obj?.opt(key)) {
            is Number -> v.toInt()
            is JSONObject -> v.optInt("rating").takeIf { it > 0 }
            else -> null
        }

        /**
         * Missing rides or drivers arrays give empty lists; without gates, bookingReady is false
         * and reasons is empty; without application, application is null.
         */
        internal fun parse(s: JSONObject): RideSnapshot {
            val actor = s.optJSONObject("actor") ?: JSONObject()
            val rides = s.optJSONArray("rides") ?: JSONArray()
            val drivers = s.optJSONArray("drivers") ?: JSONArray()
            val gates = s.optJSONObject("gates")
            val app = s.optJSONObject("application")
            return RideSnapshot(
                revision = s.optLong("revision"),
                actorId = actor.optString("id"),
                actorName = actor.optString("name"),
                isDriver = actor.optBoolean("driver"),
                bookingReady = gates?.optBoolean("bookingReady") ?: false,
                reasons = gates?.optJSONArray("reasons")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                } ?: emptyList(),
                rides = (0 until rides.length()).map { trip(rides.getJSONObject(it)) },
                drivers = (0 until drivers.length()).map { i ->
                    val d = drivers.getJSONObject(i)
                    RideDriver(
                        userId = d.optString("userId"),
                        name = d.optString("name"),
                        vehicle = d.optString("vehicleDescription"),
                        online = d.optBoolean("online"),
                        location = loc(d.optJSONObject("location")),
                    )
                },
                application = app?.let {
                    // Absent status, vehicleDescription or registrationNumber become empty
                    // strings.
                    RideApplication(
                        status = it.optString("status"),
                        vehicle = it.optString("vehicleDescription"),
                        registration = it.optString("registrationNumber"),
                    )
                },
            )
        }
    }
}
