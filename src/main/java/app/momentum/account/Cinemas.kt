/*
 * Groups cinemas with seating dimensions, the film titles and a plan.
 */
package app.momentum.account

data class Cinemas(
    val cinemas: List<Cinema>,
    val rows: Int,
    val perRow: Int,
    val films: List<StreamTitle>,
    val plan: StreamPlan,
)
