/*
 * Groups a list of posts with two optional strings, nextCursor and unavailable.
 */
package app.momentum.account

data class ProfileContent(val posts: List<Post>, val nextCursor: String?, val unavailable: String?)
