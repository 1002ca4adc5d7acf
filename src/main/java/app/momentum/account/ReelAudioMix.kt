package app.momentum.account

// Volume of the original camera audio in the mix (default 1), plus an optional
// track and voice-over.
data class ReelAudioMix(
    val originalVolume: Float = 1f,
    val track: ReelTrackRef? = null,
    val voiceOver: ReelVoiceOver? = null
)
