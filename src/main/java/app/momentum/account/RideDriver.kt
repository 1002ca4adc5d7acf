/*
 * One driver entry from a ride snapshot; location may be null.
 */
package app.momentum.account

data class RideDriver(val userId: String, val name: String, val vehicle: String, val online: Boolean, val location: RideLocation?)
