/*
 * Holds a cinema's identity, city, price and its list of shows.
 */
package app.momentum.account

data class Cinema(
    val id: String,
    val name: String,
    val city: String,
    val price: Int,
    val shows: List<Show>,
)
