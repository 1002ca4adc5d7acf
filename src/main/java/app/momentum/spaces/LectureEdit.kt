package app.momentum.spaces

/** A recording's editable settings: title, topics, description and its
 * optional trim window. */
data class LectureEdit(
    val title: String,
    val topics: String,
    val description: String,
    val trimStart: Int?,
    val trimEnd: Int?,
) {
    /**
     * Factory from a Lecture; topics collapse to one comma-separated string, trim bounds copy over
     * unchanged, null included.
     */
    companion object {
        /** Builds the editable settings from a lecture, joining its topics with ", ". */
        fun of(l: Lecture) = LectureEdit(
            title = l.title,
            topics = l.topics.joinToString(", "),
            description = l.description,
            trimStart = l.trimStart,
            trimEnd = l.trimEnd,
        )
    }
}
