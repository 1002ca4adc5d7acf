/*
 * Holds one video's metadata with its channel, and derives media and thumbnail paths from the id.
 */
package app.momentum.account

data class WatchVideo(val id: String, val title: String, val description: String, val category: String, val kind: String, val duration: Double, val width: Int, val height: Int, val views: Int, val likes: Int, val liked: Boolean, val saved: Boolean, val created: Long, val channel: WatchChannel) {
    val mediaPath: String get() = "/media/$id.mp4"
    val thumbnailPath: String get() = "/media/$id.jpg"
    /**
     * Only the exact lowercase kind "short" counts.
     */
    val isShort: Boolean get() = kind == "short"
}
