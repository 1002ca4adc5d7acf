/*
 * Immutable tag request value holding its id, a post id, byId and an approval flag.
 */
package app.momentum.account

data class TagRequest(val id: String, val postId: String, val byId: String, val approved: Boolean)
