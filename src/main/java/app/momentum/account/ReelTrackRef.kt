package app.momentum.account

/** One picked track. */
data class ReelTrackRef(
    val id: String,
    val kind: String = "track",
    val startMs: Long = 0L,
    val volume: Float = 0.6f,
    val durationMs: Long = 0L,
    val title: String = "",
    val artist: String = "",
    val label: String = "",
    val sourcePostId: String? = null,
    val sourceMediaUrl: String? = null,
)
