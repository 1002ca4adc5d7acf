package app.momentum.account

import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/** Mix math for the reel editor's audio: levels, music start, voice-over window and the core plan. */
object ReelMix {
    /** Clamps a gain to 0…4 and rounds it to two decimals. */
    fun round2(v: Float): Double = (v.coerceIn(0f, 4f) * 100f).roundToInt() / 100.0
    /**
     * Unlike round2 this does not clamp; e.g. 1.23456 gives 1.235.
     */
    fun round3(v: Float): Double = (v * 1000f).roundToInt() / 1000.0

    /** A 0…1 level quantized to whole percent. */
    fun volume(level: Float): Float = (level.coerceIn(0f, 1f) * 100f).roundToInt() / 100f

    /** The music start the editor clamps a wanted offset to: 0 for tracks
     *  that fit the reel (no offsets needed), and the last start from
     *  which a full reel still fits for longer tracks. */
    fun musicStart(trackMs: Long, wantedMs: Long, reelMs: Long): Long =
        if (trackMs <= 0) 0L else wantedMs.coerceIn(0L, if (trackMs > reelMs) trackMs - reelMs else 0L)

    /** Whether the track repeats across the reel from this start. */
    fun musicLoops(trackMs: Long, startMs: Long, reelMs: Long): Boolean =
        trackMs > 0 && trackMs - startMs < reelMs

    /** Voice-over placement window (start, duration) within the reel, or null
     *  when less than 200 ms of it would play. */
    fun voiceWindow(v: ReelVoiceOver, reelMs: Long): Pair<Long, Long>? {
        val start = v.atMs.coerceIn(0L, reelMs)
        // A start past the reel end clamps to reelMs and leaves dur at 0, so that voice-over
        // yields null, as does a negative durationMs.
        val dur = min(v.durationMs, reelMs - start)
        return if (dur >= 200L) start to dur else null
    }

    /** Whether the mix's track is of kind "track". */
    fun needsStem(mix: ReelAudioMix): Boolean {
        // A mix without a track never needs a stem.
        val k = mix.track?.kind ?: return false
        return k == "track"
    }

    /** The core "audio" leaf: track id and start, rounded levels and the voice-over flag. */
    fun toCore(mix: ReelAudioMix): JSONObject =
        JSONObject()
            .put("trackId", mix.track?.id ?: JSONObject.NULL)
            .put("startMs", mix.track?.startMs ?: 0L)
            .put("musicVolume", round2(volume(mix.track?.volume ?: 0f)))
            .put("originalVolume", round2(volume(mix.originalVolume)))
            .put("voiceOver", mix.voiceOver != null)

    /** Bitrate for a reel of this length, clamped to 600 kbps…8 Mbps. */
    fun legacyBitrate(lengthMs: Long): Int {
        // Lengths under one second count as one second, so the division never hits zero; e.g. 60 s
        // gives 150,994,944 / 60 − 128,000 ≈ 2,388,582 bps.
        val videoBps = 150_994_944.0 / (lengthMs / 1000.0).coerceAtLeast(1.0) - 128_000.0
        // Keeps 90% of that, so 60 s gives 2,149,724 bps; reels longer than about 190 s fall to
        // the 600,000 floor.
        return (videoBps * 0.9).toInt().coerceIn(600_000, 8_000_000)
    }

    /** One-liner for the draft row, e.g. "Music 90% · Original 60% · Voice-over". */
    fun summary(mix: ReelAudioMix): String = listOf(
        mix.track?.let { "Music ${volume(it.volume).times(100).roundToInt()}%" },
        "Original ${volume(mix.originalVolume).times(100).roundToInt()}%",
        if (mix.voiceOver != null) "Voice-over" else null,
    ).filterNotNull().joinToString(" · ")
}
