package app.momentum.spaces

/**
 * Immutable editor state: three flags [b], [i] and [u], plus [k] (defaults to "p")
 * and [a] (defaults to "left").
 */
data class EdState(
    val b: Boolean = false,
    val i: Boolean = false,
    val u: Boolean = false,
    val k: String = "p",
    val a: String = "left",
)
