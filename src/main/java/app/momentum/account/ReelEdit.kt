/*
 * Holds a reel's edit list and converts it to and from JSON under schema version 1. toJson writes
 * every clip, text, sticker, cover time, audio mix and canvas, passing float fields through
 * ReelMix.round2 or round3. parse checks the version first, then rebuilds each part. Missing
 * optional keys fall back to fixed defaults, while missing required keys throw. Because of that
 * rounding, a parsed copy of toJson output can differ slightly from the original in its float
 * fields.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/**
 * Versioned persisted edit list (schema version 1) and its JSON form.
 */
data class ReelEdit(
    val clips: List<ReelClip> = emptyList(),
    val texts: List<ReelText> = emptyList(),
    val stickers: List<ReelSticker> = emptyList(),
    val coverAtMs: Long = 0L,
    val audio: ReelAudioMix = ReelAudioMix(),
    val canvas: ReelCanvas = ReelCanvas()
) {
    /**
     * Recomputed from clips through ReelTimeline.total on every read; it is never stored, so
     * toJson does not write it and parse does not read it.
     */
    val lengthMs: Long get() = ReelTimeline.total(clips)

    /**
     * A null text background is written as JSONObject.NULL rather than left out, so parse's isNull
     * check reads it back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("canvas", JSONObject().put("w", canvas.w).put("h", canvas.h)
            .put("fps", canvas.fps).put("hdr", canvas.hdr))
        .put("clips", JSONArray(clips.map { c -> JSONObject()
            .put("id", c.id).put("src", c.src).put("inMs", c.inMs).put("outMs", c.outMs)
            .put("srcMs", c.srcMs).put("speed", ReelMix.round2(c.speed))
            .put("filter", c.filter).put("filterStrength", c.filterStrength)
            .put("slowMo", c.slowMo).put("front", c.front).put("fps", c.fps)
            .put("hdr", c.hdr).put("width", c.width).put("height", c.height) }))
        .put("texts", JSONArray(texts.map { t -> JSONObject()
            .put("id", t.id).put("text", t.text).put("startMs", t.startMs).put("endMs", t.endMs)
            .put("x", ReelMix.round3(t.x)).put("y", ReelMix.round3(t.y)).put("size", ReelMix.round3(t.size))
            .put("font", t.font).put("color", t.color)
            .put("background", t.background ?: JSONObject.NULL).put("align", t.align) }))
        .put("stickers", JSONArray(stickers.map { s -> JSONObject()
            .put("id", s.id).put("emoji", s.emoji).put("startMs", s.startMs).put("endMs", s.endMs)
            .put("x", ReelMix.round3(s.x)).put("y", ReelMix.round3(s.y)).put("size", ReelMix.round3(s.size)) }))
        .put("cover", JSONObject().put("atMs", coverAtMs))
        .put("audio", JSONObject()
            .put("original", JSONObject().put("volume", ReelMix.round2(audio.originalVolume)))
            .apply {
                // The track key is written only when a track is set. Its sourcePostId and
                // sourceMediaUrl are written only when non-null, and parse maps a missing or blank
                // value back to null.
                audio.track?.let {
                    put("track", JSONObject()
                        .put("id", it.id).put("kind", it.kind).put("startMs", it.startMs)
                        .put("volume", ReelMix.round2(it.volume)).put("durationMs", it.durationMs)
                        .put("title", it.title).put("artist", it.artist).put("label", it.label)
                        .also { o -> it.sourcePostId?.let { v -> o.put("sourcePostId", v) } }
                        .also { o -> it.sourceMediaUrl?.let { v -> o.put("sourceMediaUrl", v) } })
                }
                // Like track, voiceOver is left out when null, and parse then yields a null
                // voiceOver.
                audio.voiceOver?.let {
                    put("voiceOver", JSONObject().put("src", it.src).put("atMs", it.atMs)
                        .put("volume", ReelMix.round2(it.volume)).put("durationMs", it.durationMs))
                }
            })

    /**
     * parse is the only way shown to build a ReelEdit from JSON.
     */
    companion object {
        // Required keys are read with getString or getLong, so a JSONException is thrown if any is
        // missing. These are the clip id, src, inMs and outMs; the text or sticker id, content,
        // startMs and endMs; the track id; and the voice-over src. When srcMs is missing it
        // defaults to that clip's outMs.
        fun parse(j: JSONObject): ReelEdit {
            // optInt gives 0 for a missing or non-numeric "v", so input with no version is
            // rejected the same way as v = 2.
            if (j.optInt("v") != 1) throw IllegalArgumentException("Unsupported edit list version.")
            // An empty object makes every canvas optInt fall back to its default, so missing
            // canvas data becomes 1080 by 1920 at 30 fps with hdr false.
            val canvasJ = j.optJSONObject("canvas") ?: JSONObject()
            // With an empty audio object, originalVolume becomes 1, and track and voiceOver become
            // null.
            val audioJ = j.optJSONObject("audio") ?: JSONObject()
            // A missing or non-array clips, texts or stickers key yields an empty list rather than
            // an error.
            fun arr(name: String) =
                j.optJSONArray(name) ?: JSONArray()
            // getJSONObject throws if any array element is not a JSON object, so a single
            // malformed entry fails the whole parse.
            fun objs(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
            // A missing cover object gives coverAtMs 0. In texts, isNull treats an absent
            // background the same as JSON null, so both parse to no background.
            return ReelEdit(
                clips = objs(arr("clips")).map { o -> ReelClip(
                    id = o.getString("id"), src = o.getString("src"),
                    inMs = o.getLong("inMs"), outMs = o.getLong("outMs"),
                    srcMs = o.optLong("srcMs", o.getLong("outMs")),
                    speed = o.optDouble("speed", 1.0).toFloat(),
                    filter = o.optString("filter", "original"),
                    filterStrength = o.optInt("filterStrength", 100),
                    slowMo = o.optBoolean("slowMo"), front = o.optBoolean("front"),
                    fps = o.optInt("fps", 30), hdr = o.optBoolean("hdr"),
                    width = o.optInt("width"), height = o.optInt("height")) },
                texts = objs(arr("texts")).map { o -> ReelText(
                    id = o.getString("id"), text = o.getString("text"),
                    startMs = o.getLong("startMs"), endMs = o.getLong("endMs"),
                    x = o.optDouble("x", 0.5).toFloat(), y = o.optDouble("y", 0.4).toFloat(),
                    size = o.optDouble("size", 0.05).toFloat(),
                    font = o.optString("font", "sans-bold"),
                    color = o.optString("color", "#FFFFFF"),
                    background = if (o.isNull("background")) null
                                 else o.optString("background", "#99000000"),
                    align = o.optString("align", "center")) },
                stickers = objs(arr("stickers")).map { o -> ReelSticker(
                    id = o.getString("id"), emoji = o.getString("emoji"),
                    startMs = o.getLong("startMs"), endMs = o.getLong("endMs"),
                    x = o.optDouble("x", 0.5).toFloat(), y = o.optDouble("y", 0.2).toFloat(),
                    size = o.optDouble("size", 0.09).toFloat()) },
                coverAtMs = j.optJSONObject("cover")?.optLong("atMs") ?: 0L,
                audio = ReelAudioMix(
                    originalVolume = audioJ.optJSONObject("original")
                        ?.optDouble("volume", 1.0)?.toFloat() ?: 1f,
                    track = audioJ.optJSONObject("track")?.let { o -> ReelTrackRef(
                        id = o.getString("id"), kind = o.optString("kind", "track"),
                        startMs = o.optLong("startMs"), volume = o.optDouble("volume", 0.6).toFloat(),
                        durationMs = o.optLong("durationMs"), title = o.optString("title"),
                        artist = o.optString("artist"), label = o.optString("label"),
                        sourcePostId = o.optString("sourcePostId").ifBlank { null },
                        sourceMediaUrl = o.optString("sourceMediaUrl").ifBlank { null }) },
                    voiceOver = audioJ.optJSONObject("voiceOver")?.let { o -> ReelVoiceOver(
                        src = o.getString("src"), atMs = o.optLong("atMs"),
                        volume = o.optDouble("volume", 1.0).toFloat(),
                        durationMs = o.optLong("durationMs")) }),
                canvas = ReelCanvas(w = canvasJ.optInt("w", 1080), h = canvasJ.optInt("h", 1920),
                    fps = canvasJ.optInt("fps", 30), hdr = canvasJ.optBoolean("hdr"))
            )
        }
    }
}
