package app.momentum.account

import java.util.Locale
import kotlin.Pair
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

data class RideRoute(val distanceM: Double, val durationSec: Double, val points: List<Pair<Double, Double>>) {
    val km: String get() = "%.1f km".format(Locale.US, distanceM / 1000.0)
    val etaMinutes: Int get() {
        val road = durationSec / 60.0
        // Minutes needed for the distance at 22 km/h, used as a lower bound.
        val floor = (distanceM / 1000.0 / 22.0 * 60.0)
        // Example: 11 km taking 20 road minutes gives 30. rint rounds 2.5 down to 2. The minimum
        // is 1.
        return Math.rint(max(road, floor)).toInt().coerceAtLeast(1)
    }
}
