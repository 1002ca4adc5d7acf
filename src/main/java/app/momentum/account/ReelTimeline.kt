package app.momentum.account

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Pure timeline maths for the reel editor: every function is `(clips, args) -> result`,
 * no Android, no IO, no Compose.
 *
 * Functions that change `clips` do not fix up `coverAtMs` or `audio.voiceOver`.
 * Callers invoke `clampLayers(edit)` explicitly for that.
 */
object ReelTimeline {

    /** Shortest clip a user can make. */
    const val MIN_CLIP_MS: Long = 300

    /** Speed options for regular clips. */
    val SPEEDS: List<Float> = listOf(0.5f, 0.75f, 1f, 1.5f, 2f)

    /** Speed options for slow-mo clips: the regular set plus 0.25x. */
    val SLOW_MO_SPEEDS: List<Float> = listOf(0.25f) + SPEEDS

    /** A clip captured at/above this fps counts as slow-motion. */
    const val SLOW_MO_FPS: Int = 90

    /** Output duration of a clip on the timeline, floored to whole milliseconds. */
    fun lengthOf(c: ReelClip): Long = floor((c.outMs - c.inMs).coerceAtLeast(0).toDouble() / c.speed).toLong()

    /** Total output length. */
    fun total(clips: List<ReelClip>): Long = clips.sumOf { lengthOf(it) }

    /** Output start of each clip: a running sum of [lengthOf]. */
    fun starts(clips: List<ReelClip>): List<Long> {
        val out = ArrayList<Long>(clips.size)
        var t = 0L
        for (c in clips) {
            out += t
            t += lengthOf(c)
        }
        return out
    }

    /**
     * Which clip is under a global output time - the inverse of [starts]. A time at
     * exactly a clip's end resolves to the next clip's start, and any time past the
     * end resolves to the last clip's end. `null` for an empty list.
     */
    fun clipAt(clips: List<ReelClip>, t: Long): Pair<Int, Long>? {
        if (clips.isEmpty()) return null
        var acc = 0L
        for (i in clips.indices) {
            val len = lengthOf(clips[i])
            // A negative t resolves to offset 0 of clip 0, and a zero-length clip is never
            // returned here.
            if (t < acc + len) return i to (t - acc).coerceAtLeast(0)
            acc += len
        }
        val last = clips.lastIndex
        return last to lengthOf(clips[last])
    }

    /**
     * The source-file position a clip's own local output offset corresponds to,
     * clamped to the clip's in/out range.
     */
    fun sourceAt(c: ReelClip, offsetMs: Long): Long =
        (c.inMs + (offsetMs.toDouble() * c.speed).roundToLong()).coerceIn(c.inMs, c.outMs)

    /**
     * Slice one clip into two at a global output time. `null` when splitting there
     * would leave either half under [MIN_CLIP_MS]. The right half takes [newId];
     * `right.inMs == left.outMs` by construction.
     */
    fun split(clips: List<ReelClip>, t: Long, newId: String): List<ReelClip>? {
        val (i, local) = clipAt(clips, t) ?: return null
        val clip = clips[i]
        // Both halves are measured in output ms; because lengthOf floors, the two new lengths can
        // sum to one ms more or less than the original.
        if (local < MIN_CLIP_MS || lengthOf(clip) - local < MIN_CLIP_MS) return null
        val cut = sourceAt(clip, local)
        val left = clip.copy(outMs = cut)
        val right = clip.copy(id = newId, inMs = cut)
        return clips.take(i) + left + right + clips.drop(i + 1)
    }

    /**
     * Move a clip's in/out handles, each clamped so the clip stays inside its own
     * source and at least [MIN_CLIP_MS] of output. The upper bounds are pushed up
     * with `coerceAtLeast` so `coerceIn` never gets a lower bound above its upper
     * bound when the source is shorter than the minimum.
     */
    fun trim(c: ReelClip, inMs: Long, outMs: Long): ReelClip {
        // Minimum output length converted to source time: at 0.25x, 75 ms of source already plays
        // for 300 ms.
        val minSrc = (MIN_CLIP_MS * c.speed).roundToLong().coerceAtLeast(1)
        val newIn = inMs.coerceIn(0, (c.srcMs - minSrc).coerceAtLeast(0))
        // Example: srcMs 200 at 1x gives minSrc 300, newIn 0 and newOut 300, so the out handle
        // lands past the end of the source.
        val newOut = outMs.coerceIn(newIn + minSrc, c.srcMs.coerceAtLeast(newIn + minSrc))
        return c.copy(inMs = newIn, outMs = newOut)
    }

    /** Snap to the speed option nearest [wanted], within the clip's current option set. */
    fun speed(c: ReelClip, wanted: Float): ReelClip = c.copy(
        speed = (if (c.slowMo) SLOW_MO_SPEEDS else SPEEDS).minByOrNull { abs(it - wanted) }!!,
    )

    /** Reorder. Out-of-range either way is a no-op rather than a crash. */
    fun move(clips: List<ReelClip>, from: Int, to: Int): List<ReelClip> {
        if (from !in clips.indices || to !in clips.indices || from == to) return clips
        // The clip ends up at index `to` of the result, whichever direction it moves.
        return clips.toMutableList().apply { add(to, removeAt(from)) }
    }

    /**
     * Enforce a max total length: drop whole clips off the end, or trim the last one
     * that fits, until the total is at (or under) [maxMs].
     */
    fun fit(clips: List<ReelClip>, maxMs: Long): List<ReelClip> {
        val kept = ArrayList<ReelClip>()
        var acc = 0L
        for (c in clips) {
            val room = maxMs - acc
            // A leftover under the minimum is left empty rather than filled with a too-short clip.
            if (room < MIN_CLIP_MS) break

            val len = lengthOf(c)
            if (len <= room) {
                kept += c
                acc += len
            } else {
                // [room] is output time; the source span needed is room * speed.
                kept += c.copy(outMs = c.inMs + (room * c.speed).toLong())
                acc += lengthOf(kept.last())
                break
            }
        }
        return kept
    }

    /** Output space still free before [maxMs] is hit. */
    fun remaining(clips: List<ReelClip>, maxMs: Long): Long = (maxMs - total(clips)).coerceAtLeast(0)

    /**
     * Re-clamp every per-layer time field against the (possibly new) timeline length.
     * The caller invokes this from inside its own mutation.
     */
    fun clampLayers(e: ReelEdit): ReelEdit {
        val len = e.lengthMs
        return e.copy(
            texts = e.texts.mapNotNull { t -> clampWindow(len, t.startMs, t.endMs)?.let { t.copy(startMs = it.first, endMs = it.second) } },
            stickers = e.stickers.mapNotNull { s -> clampWindow(len, s.startMs, s.endMs)?.let { s.copy(startMs = it.first, endMs = it.second) } },
            coverAtMs = e.coverAtMs.coerceIn(0, (len - 1).coerceAtLeast(0)),
            // Dropped rather than clamped when it starts at or past the new end.
            audio = e.audio.copy(voiceOver = e.audio.voiceOver?.takeIf { it.atMs < len }),
        )
    }

    /**
     * Clamp one `[start, end)` window inside `[0, len]`. Returns `null` when less
     * than 200 ms of the window remains, so the layer is deleted.
     */
    private fun clampWindow(len: Long, start: Long, end: Long): Pair<Long, Long>? {
        val s = start.coerceIn(0, len)
        val e = end.coerceIn(0, len)
        // A window of exactly 200 ms is kept.
        return if (e - s >= 200L) s to e else null
    }

    /**
     * Output frame rate: 60 only when every clip's post-speed rate
     * (`fps * speed`) is at least 50, otherwise 30. Empty timelines get 30.
     */
    fun outputFps(clips: List<ReelClip>): Int {
        if (clips.isEmpty()) return 30
        // 120 fps at 0.5x gives 60 and passes; 30 fps at 1.5x gives 45 and forces 30 for the whole
        // output.
        return if (clips.all { it.fps * it.speed >= 50f }) 60 else 30
    }

    /** `M:SS` for a position. */
    fun mmss(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05".
        return "%d:%02d".format(s / 60, s % 60)
    }

    /** `0.4 s`, for a duration in seconds with one decimal. */
    fun seconds(ms: Long): String = "%.1f s".format(ms / 1000.0)

    /** Whether a clip is captured at or above the slow-mo fps threshold. */
    fun isSlowMo(fps: Int): Boolean = fps >= SLOW_MO_FPS
}
