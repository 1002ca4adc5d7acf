package app.momentum.design

/** One entry in the Island. */
data class IslandItem(val id: String, val label: String, val role: String, val action: Boolean = false)
