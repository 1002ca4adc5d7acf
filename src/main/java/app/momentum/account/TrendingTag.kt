package app.momentum.account

/** One trending hashtag. */
data class TrendingTag(
    val tag: String,
    val posts: Int,
    val kinds: List<String>,
    val recent: Boolean,
    /** An optional context line, or null when absent or blank. */
    val context: String?,
) {
    /** The tag without its leading '#'. */
    val bare: String get() = tag.removePrefix("#")
}
