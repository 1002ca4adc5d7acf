/*
 * Holds one attachment; isVideo is true only for exactly "video/mp4".
 */
package app.momentum.account

/** One message attachment. */
data class Media(val id: String, val mime: String, val url: String) {
    val isVideo: Boolean get() = mime == "video/mp4"
}
