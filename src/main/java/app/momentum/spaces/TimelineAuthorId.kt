/*
 * Stores a reusable function reference that returns a Post's authorId.
 */
package app.momentum.spaces

import app.momentum.account.Post

private val timelineAuthorId = Post::authorId
