/*
 * Publishes stats text and a quality label derived from the received video width.
 */
package app.momentum.spaces

internal class GatherStatsUpdate(
    private val engine: CallEngine,
    private val active: String,
    private val text: String,
    private val width: Int,
    private val other: String,
) : Runnable {
    override fun run() {
        // Updates from a call that is no longer current are dropped; with video on, width 1080
        // gives "HD · adaptive", 480 gives "Adaptive video" and 0 gives "Connecting video".
        if (engine.id == active) { engine.metrics = text; engine.quality = if (!engine.video) "Voice connected" else if (width >= 720) "HD · adaptive" else if (width > 0) "Adaptive video" else "Connecting video" }
    }
}
