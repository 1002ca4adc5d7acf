package app.momentum.spaces

import java.net.URI

/**
 * Classifies a file-tile address. Two answers matter and they must not be conflated:
 *
 * - [fetchable]: the address is a media path on the configured Core or watch origin, and may be
 *   fetched. Any other host cannot fetch.
 * - [showable]: the address is safe to hand to an external link handler when the user asks to
 *   open it. This is broader than [fetchable].
 */
object FileOrigins {
    /**
     * matches() must cover the whole path, so nothing may follow the 8 to 64 character id.
     */
    private val CORE_PATH = Regex("/api/v2/media/[A-Za-z0-9-]{8,64}")

    /**
     * The name is exactly 36 lowercase hex digits or hyphens, then .mp4 or .jpg.
     */
    private val WATCH_PATH = Regex("/media/[a-f0-9-]{36}\\.(mp4|jpg)")

    /** An http(s) link in raw message text, up to whitespace, angle brackets or a quote. */
    private val LINK = Regex("https?://[^\\s<>\"]+", RegexOption.IGNORE_CASE)

    /**
     * Returns "core" or "watch" when [url] is a media path on that origin, otherwise null. Both
     * configured origins run through the same [originOf] normalization as [url], so port and scheme
     * defaults cannot make equal hosts compare unequal.
     */
    fun fetchable(url: String, core: String, watch: String): String? {
        val t = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        // Userinfo could make the displayed host differ from the fetched host.
        if (t.rawUserInfo != null || t.rawQuery != null || t.rawFragment != null) return null
        val origin = originOf(t) ?: return null
        val raw = t.rawPath ?: return null

        // Literal ".." and "%" refuse every dot-segment and percent-encoded variant outright instead
        // of normalizing.
        if (raw.contains("..") || raw.contains("%")) return null

        // A configured origin that fails to parse normalizes to null and never equals a parsed
        // origin, so nothing is fetched from it.
        if (origin == normal(core) && CORE_PATH.matches(raw)) return "core"
        if (origin == normal(watch) && WATCH_PATH.matches(raw)) return "watch"
        return null
    }

    /**
     * Whether an address is safe to hand to an external handler: at most 2048 characters, an http
     * or https scheme, a non-blank host and no userinfo.
     */
    fun showable(url: String): Boolean {
        val t = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        // The length is counted on the untrimmed input.
        if (url.length > 2048) return false
        val scheme = t.scheme?.lowercase() ?: return false
        if (scheme !in setOf("https", "http")) return false
        val host = t.host
        if (host.isNullOrBlank()) return false
        return t.rawUserInfo == null
    }

    private fun originOf(u: URI): String? {
        val scheme = u.scheme?.lowercase() ?: return null
        val host = u.host?.lowercase() ?: return null
        val port =
            if (u.port != -1) {
                u.port
            } else if (scheme == "https") {
                443
            } else if (scheme == "http") {
                80
            } else {
                -1
            }
        // Any other scheme with no explicit port keeps -1.
        return "$scheme://$host:$port"
    }

    private fun normal(origin: String): String? =
        runCatching { originOf(URI(origin.trim().trimEnd('/'))) }.getOrNull()

    /**
     * The ranges of [text] that are showable links.
     *
     * Trailing sentence punctuation is trimmed, so `example.com/docs.` does not end in a dangling
     * period.
     */
    fun links(text: String): List<IntRange> =
        LINK
            .findAll(text)
            .map { m ->
                var end = m.range.last
                while (end > m.range.first && text[end] in ".,;:!?)]}'") end--
                m.range.first..end
            }
            .filter { range -> showable(text.substring(range.first, range.last + 1)) }
            .toList()
}
