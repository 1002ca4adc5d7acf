package app.momentum.account

/** One muted person and whether their posts and stories are muted. */
data class Mute(val person: Person, val posts: Boolean, val stories: Boolean)
