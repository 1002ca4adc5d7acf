package app.momentum.account

/** A timed text layer on a reel. */
data class ReelText(
    val id: String,
    val text: String,
    val startMs: Long,
    val endMs: Long,
    val x: Float = 0.5f,        // 0…1
    val y: Float = 0.4f,        // 0…1
    val size: Float = 0.05f,    // relative size
    val font: String = "sans-bold",
    val color: String = "#FFFFFF",  // hex colour
    val background: String? = "#99000000", // null = none
    val align: String = "center",
)
