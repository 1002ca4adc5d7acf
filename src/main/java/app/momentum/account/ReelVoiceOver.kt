package app.momentum.account

/** A voice-over layer: a source reference plus its own offset, level and duration. */
data class ReelVoiceOver(
    val src: String,
    val atMs: Long = 0L,
    val volume: Float = 1.0f,
    val durationMs: Long = 0L,
)
