package app.momentum.account

// A trimmed segment of a source clip. `fps`/`hdr`/`width`/`height` are this
// segment's own source values.
data class ReelClip(
    val id: String,
    val src: String,
    val inMs: Long,
    val outMs: Long,
    val srcMs: Long,
    val speed: Float = 1f,
    val filter: String = "original",
    val filterStrength: Int = 100,
    val slowMo: Boolean = false,
    val front: Boolean = false,
    val fps: Int = 30,
    val hdr: Boolean = false,
    val width: Int = 0,
    val height: Int = 0
) {
    /**
     * Recomputed by ReelTimeline on every read, not stored, so a `copy` reports the length from
     * its own fields.
     */
    val lengthMs get() = ReelTimeline.lengthOf(this)
}
