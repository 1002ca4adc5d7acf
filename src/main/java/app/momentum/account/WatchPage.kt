/*
 * Groups one page of videos with a further-pages flag and category names.
 */
package app.momentum.account

data class WatchPage(
  val videos: List<WatchVideo>,
  val hasMore: Boolean,
  val categories: List<String>,
)
