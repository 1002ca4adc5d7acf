package app.momentum.spaces

/** A placement identified by [id] at ([x], [y]) with rotation [angle]. */
data class Slot(val id: String, val x: Float, val y: Float, val angle: Float = 0f)
