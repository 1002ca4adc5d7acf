package app.momentum.account

/** A timed emoji sticker on a reel. */
data class ReelSticker(
    val id: String,
    val emoji: String,
    val startMs: Long,
    val endMs: Long,
    val x: Float = 0.5f,   // 0…1
    val y: Float = 0.2f,
    val size: Float = 0.09f, // relative size
)
