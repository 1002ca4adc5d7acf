package app.momentum.account

/** A ride application: its status, vehicle and registration. */
data class RideApplication(val status: String, val vehicle: String, val registration: String)
