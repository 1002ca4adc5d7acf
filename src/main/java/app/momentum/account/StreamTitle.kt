/*
 * Describes one catalogue title. Only a kind of exactly "series" counts as a series; any other
 * kind is treated as a single item.
 */
package app.momentum.account

data class StreamTitle(
    val id: String,
    val kind: String,          // 'series' marks a title with episodes
    val title: String,
    val year: Int,
    val genre: String,
    val rating: String,
    val about: String,
    val credit: String,
    val licence: String,
    val minutes: Int?,
    val sponsor: Sponsor,
    val episodes: List<Episode>,
) {
    val isSeries get() = kind == "series"
    /**
     * For a series this is the first episode's id, or null if the episode list is empty; otherwise
     * it is the title's own id.
     */
    val firstMedia get() = if (isSeries) episodes.firstOrNull()?.id else id
}
