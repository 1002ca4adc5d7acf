/*
 * Parses a reel's audio description from a JSONObject into an immutable value. The factory returns
 * null when the object is missing or its label is blank. It reads every key with optional
 * accessors, so absent keys fall back to defaults instead of throwing.
 */
package app.momentum.account

import org.json.JSONObject

// The reel's sound. `kind` "track" marks a library track; other kinds default to
// "original". `uses` is the use count reported for the audio.
data class ReelAudio(
    val kind: String,
    val trackId: String?,
    val label: String,
    val state: String = "ok",
    val stateLabel: String? = null,
    val reusable: Boolean = false,
    val title: String = "",
    val artist: String = "",
    val licence: String = "",
    val licenceType: String = "",
    val attribution: String = "",
    val authorProfileId: String? = null,
    val authorName: String? = null,
    val username: String? = null,
    val uses: Int = 0
) {
    /**
     * Case-sensitive: only kind exactly "track" counts, so "Track" gives false.
     */
    val isLibrary: Boolean get() = kind == "track"

    companion object {
        fun from(j: JSONObject?): ReelAudio? {
            if (j == null) return null
            // The label is cut to at most 200 characters before the blank check; a missing key
            // gives an empty label, so the factory returns null.
            val label = j.optString("label").take(200)
            if (label.isBlank()) return null
            // Null or blank values become null.
            fun s(k: String) = if (j.isNull(k)) null else j.optString(k).ifBlank { null }
            // Unlike the fields read through s(), absent title, artist and licence fields stay as
            // empty strings, uses falls back to 0 and reusable to false.
            return ReelAudio(
                kind = j.optString("kind", "original"),
                trackId = s("trackId"),
                label = label,
                state = j.optString("state", "ok"),
                stateLabel = s("stateLabel"),
                reusable = j.optBoolean("reusable"),
                title = j.optString("title"),
                artist = j.optString("artist"),
                licence = j.optString("licence"),
                licenceType = j.optString("licenceType"),
                attribution = j.optString("attribution"),
                authorProfileId = s("authorProfileId"),
                authorName = s("authorName"),
                username = s("username"),
                uses = j.optInt("uses")
            )
        }
    }
}
