package app.momentum.account

/** A channel with its subscriber count and ownership and subscription flags. */
data class WatchChannel(
  val id: String,
  val name: String,
  val owned: Boolean,
  val subscribers: Int,
  val subscribed: Boolean,
)
