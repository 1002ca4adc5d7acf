package app.momentum.account

/** A sponsored card the demo ads service chose for a feed: which campaign and variant, and the post it shows. */
data class ServedAd(val campaignId: String, val variantId: String, val postId: String)
