package app.momentum.spaces

/** One selectable space mode with its display texts, rebuild slice and
 *  optional overview. */
data class SpaceMode(val id: String, val title: String, val subtitle: String, val rebuildSlice: Int, val overview: String? = null)
