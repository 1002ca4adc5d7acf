/*
 * Asks the core client for trending tags using the current token, then maps each returned item to
 * a TrendingTag and skips malformed ones.
 */
package app.momentum.account

/** Fetches trending hashtags. */
class TrendingClient(private val core: CoreClient, private val token: () -> String?) {
    suspend fun trending(limit: Int = 10): List<TrendingTag> {
        // Clamps the requested count, so 0 becomes 1 and 100 becomes 50.
        val n = limit.coerceIn(1, 50)
        // With no token, a 401 CoreError is thrown before any request.
        val res = core.get("/api/v2/social/trending?limit=$n", token() ?: throw CoreError(401, "You're signed out."))
        val items = res.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).map { items.getJSONObject(it) }.mapNotNull { o ->
            val tag = o.optString("tag")
            // Skips tags that lack a leading '#' or are only '#'.
            if (!tag.startsWith("#") || tag.length < 2) return@mapNotNull null
            val ks = o.optJSONArray("kinds")
            TrendingTag(
                tag = tag.lowercase(),
                posts = o.optInt("posts"),
                kinds = if (ks != null) (0 until ks.length()).map { ks.getString(it) } else emptyList(),
                recent = o.optBoolean("recent"),
                context = if (o.isNull("context")) null else o.optString("context").takeIf { it.isNotBlank() },
            )
        }
    }
}
