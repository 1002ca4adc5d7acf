package app.momentum.spaces.reels

import java.io.File

/** Summary of one saved reel draft. */
data class ReelDraftInfo(
    val id: String,
    val updatedAt: Long,
    val lengthMs: Long,
    val clips: Int,
    val caption: String,
    val thumb: File?
)
