package app.momentum.spaces

/**
 * Release gates: which surfaces are reachable. A gated-off surface is never shown.
 */
object ReleaseGates {
    /** Held back. */
    val activation: Boolean = false

    /** Held back together with [activation]. */
    val people: Boolean = false

    /**
     * Gates from here down are open; setting one to false hides that surface.
     */
    val camera: Boolean = true

    val reels: Boolean = true

    val groups: Boolean = true

    val devices: Boolean = true
    val learn: Boolean = true
    val tools: Boolean = true
    val preview: Boolean = true
    val feedback: Boolean = true
}
