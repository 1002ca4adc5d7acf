/*
 * Turns a JSON string into a LibraryReading, or into null when the payload is oversized,
 * malformed, has a rejected id or has no chapter with text. Chapter and paragraph counts are
 * capped and each string field is truncated as it is read.
 */
package app.momentum.spaces

import org.json.JSONObject

/**
 * A reading delivered as a bounded JSON snapshot. Parsing enforces count and
 * length limits on every field.
 */
data class LibraryReading(
    val id: String,
    val title: String,
    val author: String,
    val subject: String,
    val rights: String,
    val chapters: List<Pair<String, List<String>>>, // (chapter title, paragraphs)
) {
    companion object {
        private val ID = Regex("")

        /**
         * runCatching turns JSON errors, such as a missing chapters array, into null.
         */
        fun parse(json: String): LibraryReading? = runCatching {
            if (json.length > 100_000) return null // total payload cap
            val o = JSONObject(json)
            val id = o.getString("")
            if (!ID.matches(id)) return null

            val chapArr = o.getJSONArray("chapters")
            // Chapters beyond the first 24 are ignored, not rejected.
            val chapters = (0 until minOf(chapArr.length(), 24)).map { i ->
                val c = chapArr.getJSONObject(i)
                val paraArr = c.optJSONArray("paragraphs")
                val cTitle = c.optString("title").take(160)
                // A missing paragraphs array gives a count of zero, so the !! below never runs on
                // null.
                val paras = (0 until minOf(paraArr?.length() ?: 0, 200)).map { j ->
                    paraArr!!.optString(j).take(4000)
                }.filter { it.isNotBlank() }
                cTitle to paras
            }.filter { it.second.isNotEmpty() }

            // A payload whose paragraphs are all blank ends here with null.
            if (chapters.isEmpty()) return null
            LibraryReading(
                id = id,
                title = o.optString("title").take(160).ifBlank { "Reading" },
                author = o.optString("author").take(160),
                subject = o.optString("subject").take(80),
                rights = o.optString("rights").take(500),
                chapters = chapters,
            )
        }.getOrNull()
    }
}
