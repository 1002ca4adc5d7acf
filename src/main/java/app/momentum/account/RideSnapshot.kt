/*
 * Holds one revision of an actor's ride, driver and booking state.
 */
package app.momentum.account

data class RideSnapshot(
    val revision: Long,
    val actorId: String,
    val actorName: String,
    val isDriver: Boolean,
    val bookingReady: Boolean,
    val reasons: List<String>,
    val rides: List<RideTrip>,
    val drivers: List<RideDriver>,
    val application: RideApplication?,
) {
    fun trip(id: String?) = rides.firstOrNull { it.id == id }
    /**
     * Finds the driver entry whose userId equals actorId, or null.
     */
    val self: RideDriver? get() = drivers.firstOrNull { it.userId == actorId }
}
