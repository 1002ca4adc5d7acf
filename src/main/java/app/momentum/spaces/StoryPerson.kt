package app.momentum.spaces

import app.momentum.account.Post

/** One author's stories, with whether they belong to the current user. */
internal data class StoryPerson(val authorId: String, val name: String, val items: List<Post>, val mine: Boolean)
