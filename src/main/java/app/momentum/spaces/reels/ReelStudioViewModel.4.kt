package app.momentum.spaces.reels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.momentum.account.ReelClip
import app.momentum.account.ReelSticker
import app.momentum.account.ReelText
import app.momentum.account.ReelTimeline
import app.momentum.account.ReelTrackRef
import java.util.UUID

class ReelStudioViewModel(application: Application) : AndroidViewModel(application) {

    /** Append imported clips (re-fit to the cap and capability), then seed a thumb each. */
    private fun addClips(list: List<ReelClip>, failed: Int) {
        if (list.isNotEmpty()) {
            val before = edit.clips.size
            val merged = edit.clips + list
            val fitted = ReelTimeline.fit(merged, maxMs)
            // Measured on the unfitted list, so the notice appears only when the cap really cut
            // something.
            if (ReelTimeline.total(merged) > maxMs)
                notice = "Reels can be up to ${config.maxSeconds} seconds, so the last clip was shortened."
            change {
                it.copy(
                    clips = fitted,
                    canvas = it.canvas.copy(fps = ReelTimeline.outputFps(fitted), hdr = ReelComposer.canKeepHdr(fitted)),
                )
            }
            // Selects the first newly added clip, capped at the last index of the stored clips.
            selected = before.coerceAtMost(edit.clips.lastIndex)
            if (screen == "start") screen = "edit"
            list.forEach(::loadThumb)
            if (list.any { it.hdr } && !edit.canvas.hdr)
                notice = "HDR clips will be converted to standard colour, so every clip looks the same."
            // 3840 × 2160 is 8,294,400 pixels. That size or more, or 50 fps and up, turns on
            // highQuality.
            if (list.any { it.width * it.height >= 3840 * 2160 || it.fps >= 50 }) highQuality = true
        }
        // Runs even when no clip was added.
        if (failed > 0) error = if (failed == 1) "One video couldn't be added. Use an MP4 video." else "$failed videos couldn't be added. Use MP4 videos."
    }

    fun select(i: Int) {
        // coerceIn(0, -1) would throw on an empty list, so the upper bound is held at 0 and the
        // playhead then falls back to 0.
        selected = i.coerceIn(0, (edit.clips.size - 1).coerceAtLeast(0))
        playheadMs = ReelTimeline.starts(edit.clips).getOrElse(selected) { 0L }
    }

    fun trim(i: Int, inMs: Long, outMs: Long) = change { st ->
        st.copy(clips = st.clips.mapIndexed { n, c -> if (n == i) ReelTimeline.trim(c, inMs, outMs) else c }
            .let { ReelTimeline.fit(it, maxMs) })
    }

    /** Speed change. Keeps the cap and the composed frame rate in step. */
    fun setSpeed(i: Int, speed: Float) = change { st ->
        val next = st.clips.mapIndexed { n, c -> if (n == i) ReelTimeline.speed(c, speed) else c }
        // Checked before fitting, so the notice appears only when the cap actually shortens the
        // reel.
        if (ReelTimeline.total(next) > maxMs)
            notice = "Slower clips make the reel longer, so it was cut at ${config.maxSeconds} seconds."
        val fitted = ReelTimeline.fit(next, maxMs)
        st.copy(clips = fitted, canvas = st.canvas.copy(fps = ReelTimeline.outputFps(fitted)))
    }

    /** Split the clip under the playhead in two. */
    fun split() {
        val next = ReelTimeline.split(edit.clips, playheadMs, "c" + UUID.randomUUID().toString().take(8))
        if (next == null) { notice = "Move the playhead further inside a clip to split it."; return }
        change { it.copy(clips = next) }
        selected = (selected + 1).coerceAtMost(edit.clips.lastIndex)
        // Loads thumbs for every clip, which covers the new piece under its fresh id.
        edit.clips.forEach(::loadThumb)
    }

    fun delete(i: Int) {
        // An out-of-range index does nothing.
        if (edit.clips.getOrNull(i) == null) return
        change { it.copy(clips = it.clips.filterIndexed { n, _ -> n != i }) }
        notice = "Clip ${i + 1} deleted. Tap Undo to bring it back."
    }

    fun move(i: Int, to: Int) = change { it.copy(clips = ReelTimeline.move(it.clips, i, to)) }.also {
        selected = to.coerceIn(0, edit.clips.lastIndex)
    }

    fun setFilter(filter: String, all: Boolean) = change { st ->
        st.copy(clips = st.clips.mapIndexed { n, c -> if (all || n == selected) c.copy(filter = filter) else c })
    }

    /** A new caption timed from the playhead. */
    fun addText(text: String, font: String, color: String, background: String?) {
        // Blank captions are ignored. Others are trimmed, capped at 200 characters and cycle
        // through four heights.
        if (text.isBlank()) return
        // Starts at least 500 ms before the end. With a 10,000 ms reel and the playhead at 9,800,
        // the caption runs from 9,500 to 10,000.
        val start = playheadMs.coerceIn(0, (edit.lengthMs - 500).coerceAtLeast(0))
        change { st ->
            st.copy(texts = st.texts + ReelText(
                id = "t" + UUID.randomUUID().toString().take(8), text = text.trim().take(200),
                startMs = start, endMs = (start + 3000).coerceAtMost(st.lengthMs),
                y = 0.35f + (st.texts.size % 4) * 0.08f,
                font = font, color = color, background = background,
            ))
        }
    }

    fun updateText(t: ReelText) = change { st -> st.copy(texts = st.texts.map { if (it.id == t.id) t else it }) }

    fun removeText(id: String) = change { st -> st.copy(texts = st.texts.filter { it.id != id }) }

    /** A new sticker timed from the playhead. */
    fun addSticker(emoji: String) {
        // Stickers are spread across five x slots (0.2 to 0.8) so new ones don't stack.
        val start = playheadMs.coerceIn(0, (edit.lengthMs - 500).coerceAtLeast(0))
        change { st ->
            st.copy(stickers = st.stickers + ReelSticker(
                id = "s" + UUID.randomUUID().toString().take(8), emoji = emoji, startMs = start,
                endMs = (start + 3000).coerceAtMost(st.lengthMs),
                x = 0.2f + (st.stickers.size % 5) * 0.15f, y = 0.18f,
            ))
        }
    }

    fun updateSticker(s: ReelSticker) = change { st -> st.copy(stickers = st.stickers.map { if (it.id == s.id) s else it }) }

    fun removeSticker(id: String) = change { st -> st.copy(stickers = st.stickers.filter { it.id != id }) }

    /** Move a layer (drag gesture) to its dropped position. */
    fun place(id: String, x: Float, y: Float) {
        // Assigns edit directly rather than through change. Both lists are searched, and x and y
        // are kept within 0.05–0.95 of the frame.
        edit = edit.copy(
            texts = edit.texts.map { if (it.id == id) it.copy(x = x.coerceIn(0.05f, 0.95f), y = y.coerceIn(0.05f, 0.95f)) else it },
            stickers = edit.stickers.map { if (it.id == id) it.copy(x = x.coerceIn(0.05f, 0.95f), y = y.coerceIn(0.05f, 0.95f)) else it },
        )
        save()
    }

    fun setCover(atMs: Long) = change { it.copy(coverMs = atMs) }

    /** Sound names keep only the letters, digits and hyphens of the post id. */
    private fun musicName(t: ReelTrackRef) =
        if (t.kind == "track") "music-${t.id}.audio"
        else "sound-${(t.sourcePostId ?: t.id).filter { it.isLetterOrDigit() || it == '-' }}.mp4"

}
