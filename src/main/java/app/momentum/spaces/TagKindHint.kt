package app.momentum.spaces

/**
 * Remembered kind per tag, keyed case-insensitively.
 */
object TagKindHint {
    private val kinds = mutableMapOf<String, String>()
    /**
     * "Tag" and "tag" share one entry, so the last set wins.
     */
    fun set(tag: String, kind: String) { kinds[tag.lowercase()] = kind }
    fun get(tag: String): String? = kinds[tag.lowercase()]
}
