package app.momentum.account

/**
 * In-app share links carried in post text: `momentum://post/<id>`, `momentum://profile/<uuid>` and `momentum://video/<uuid>` (Watch).
 */
object ShareLink {
    // Post ids are 1 to 64 letters, digits or hyphens; profile and Watch video ids are lower-case UUIDs.
    private val LINK = Regex("momentum://(post)/([A-Za-z0-9-]{1,64})|momentum://(profile|video)/([0-9a-f-]{36})")

    fun post(id: String): String = "momentum://post/$id"

    fun profile(id: String): String = "momentum://profile/$id"

    /** The first link in [text] as (kind, id), kind being "post", "profile" or "video"; null when there is none. */
    fun find(text: String): Pair<String, String>? =
        LINK.find(text)?.groupValues?.let { g -> if (g[1].isNotEmpty()) g[1] to g[2] else g[3] to g[4] }

    /** [text] without its share links. */
    fun strip(text: String): String = LINK.replace(text, "")
}
