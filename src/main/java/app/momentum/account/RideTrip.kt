package app.momentum.account

/** A ride booking with its status, places, fare, payment and ratings. */
data class RideTrip(
    val id: String,
    val status: String,
    val version: Int,
    val passengerId: String,
    val driverId: String?,
    val pickup: RidePlace,
    val destination: RidePlace,
    val quote: RideQuote?,
    val totalPaise: Long?,
    val paymentStatus: String,
    val receiptPaise: Long?,
    val otp: String?,
    val otpVerified: Boolean,
    val driverLocation: RideLocation?,
    val ratingByPassenger: Int?,
    val ratingByDriver: Int?,
    val requestedAt: String,
    val endedAt: String?,
    val offerExpiresAt: String?,
) {
    companion object {
        /**
         * Matching is exact and case-sensitive, so any status outside this set, including unknown
         * ones, counts as inactive.
         */
        val ACTIVE = setOf(
            "quote_pending", "quote_offered", "searching",
            "accepted", "at_pickup", "in_progress",
        )
    }

    val active: Boolean get() = status in ACTIVE

    /**
     * True when the trip ended within [minutes].
     * Falls back to requestedAt when endedAt is missing; false if the timestamp can't be parsed.
     */
    fun recent(minutes: Long): Boolean = runCatching {
        val ref = endedAt ?: requestedAt
        // Only ISO-8601 instant text parses; other formats throw and yield false. recent(15)
        // compares against now minus 900 seconds, and a minutes value large enough to overflow
        // also throws, giving false.
        java.time.Instant.parse(ref).isAfter(
            java.time.Instant.now().minusSeconds(minutes * 60)
        )
    }.getOrDefault(false)
}
