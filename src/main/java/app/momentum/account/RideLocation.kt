package app.momentum.account

/** A reported location; [stale] is the server's staleness flag. */
data class RideLocation(val lat: Double, val lon: Double, val stale: Boolean)
