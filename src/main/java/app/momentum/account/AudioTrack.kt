/*
 * Parses an audio JSON object into an immutable AudioTrack and turns it into a ReelTrackRef for
 * reels. from validates the id, fills absent fields with org.json defaults and derives a stream
 * path only for the track kind. ref passes on the source post and media references, so whatever
 * from filtered out never reaches the reel.
 */
package app.momentum.account

import org.json.JSONObject

data class AudioTrack(
    val id: String,
    /** Defaults to `track`; only tracks get a [streamUrl]. */
    val kind: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val moods: List<String>,
    val licenceType: String,
    val licence: String,
    val licenceUrl: String,
    val sourceUrl: String,
    val attribution: String,
    /** Display label; falls back to "♪ title" when the API sends none. */
    val label: String,
    val previewStartMs: Long,
    val previewSeconds: Int?,
    val streamUrl: String?,
    val uses: Int,
    val sourcePostId: String? = null,
    val sourceMediaUrl: String? = null,
    val reusable: Boolean = true,
    val authorName: String? = null,
    val username: String? = null,
) {
    /**
     * The reel track reference for this audio at [startMs] (defaults to [previewStartMs]).
     */
    fun ref(startMs: Long = previewStartMs, volume: Float = 0.6f) = ReelTrackRef(
        id, kind, startMs, volume, durationMs, title, artist, label,
        sourcePostId = sourcePostId, sourceMediaUrl = sourceMediaUrl,
    )

    companion object {
        // Whole-string match of 36 lowercase hex digits or hyphens, the length of a hyphenated
        // UUID; uppercase hex fails.
        private val ID = Regex("[0-9a-f-]{36}")
        fun from(j: JSONObject): AudioTrack {
            val id = j.getString("id")
            // A missing id throws a JSONException from getString and a malformed one throws an
            // IllegalArgumentException, so callers never get a partial track.
            require(id.matches(ID)) { "Unexpected track." }
            val moods = j.optJSONArray("moods")
                ?.let { (0 until it.length()).map(it::getString) } ?: emptyList()
            val kind = j.optString("kind", "track")
            return AudioTrack(
                id = id,
                kind = kind,
                title = j.optString("title"),
                artist = j.optString("artist"),
                durationMs = j.optLong("durationMs"),
                moods = moods,
                licenceType = j.optString("licenceType"),
                licence = j.optString("licence"),
                licenceUrl = j.optString("licenceUrl"),
                sourceUrl = j.optString("sourceUrl"),
                attribution = j.optString("attribution"),
                label = j.optString("label").ifBlank { "♪ ${j.optString("title")}" },
                previewStartMs = j.optLong("previewStartMs"),
                previewSeconds = if (j.isNull("previewSeconds") || !j.has("previewSeconds")) {
                    // An absent key and an explicit JSON null both become null; a present value
                    // goes through optInt, which yields 0 when it is not numeric.
                    null
                } else {
                    j.optInt("previewSeconds")
                },
                streamUrl = if (j.optString("kind", "track") == "track") {
                    "/api/v2/audio/tracks/$id/stream"
                } else {
                    // Other kinds get no stream path; the check uses the same default as kind, so
                    // a JSON object with no kind still streams.
                    null
                },
                uses = j.optInt("uses"),
                sourcePostId = j.optNonBlank("sourcePostId"),
                // Only media-route URLs are kept; anything else is dropped.
                sourceMediaUrl = j.optNonBlank("sourceMediaUrl")?.takeIf {
                    // The whole string must match: /api/v2/media/ab12 is kept, while a query
                    // string or a deeper path drops it to null.
                    it.matches(Regex("/api/v2/media/[A-Za-z0-9-]{1,64}"))
                },
                reusable = j.optBoolean("reusable", true),
                authorName = j.optNonBlank("authorName"),
                username = j.optNonBlank("username"),
            )
        }

        // Missing keys, JSON null and blank strings all become null, so these optional fields
        // never hold empty text.
        private fun org.json.JSONObject.optNonBlank(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)
    }
}
