package app.momentum.spaces

/**
 * Builds the library reader's start URL and the origin rules that scope its
 * session to the configured deployment.
 */
object LibraryWeb {
    /** The deployed reader entrypoint. */
    val ORIGIN = BuildConfig.LIBRARY_ORIGIN.trimEnd(*charArrayOf())

    /** True when a reader origin is configured. */
    val available: Boolean get() = ORIGIN.isNotBlank()

    /** The scheme, host and port rule of [ORIGIN]. */
    val RULE: String get() = ruleOf(ORIGIN)

    /** Where [origin]'s session must stay: its http(s) scheme, host and port. */
    fun ruleOf(origin: String): String {
        val (scheme, host, port) = originOf(origin) ?: return ""
        // Elide the scheme's default port; any other port stays explicit.
        val standard = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
        return if (standard) "$scheme://$host" else "$scheme://$host:$port"
    }

    /** scheme/host/port of an http(s) URL, or null when it cannot identify one. */
    fun originOf(origin: String): Triple<String, String, Int>? {
        return runCatching {
            val uri = java.net.URI(origin)
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host?.lowercase() ?: return null
            Triple(scheme, host, if (uri.port == -1) (if (scheme == "https") 443 else 80) else uri.port)
        }.getOrNull()
    }

    /**
     * True when [url] may be followed inside the WebView under [origin]: scheme +
     * host + port must all match, and the path must stay at or under the
     * configured path without containing "..".
     */
    fun owned(url: String, origin: String = ORIGIN): Boolean {
        val ours = originOf(origin) ?: return false
        if (originOf(url) != ours) return false
        val prefix = runCatching { java.net.URI(origin).rawPath }
            .getOrNull().orEmpty().trimEnd(*charArrayOf())
        if (prefix.isEmpty()) return true
        val path = runCatching { java.net.URI(url).rawPath }.getOrNull().orEmpty()
        // Segment-bounded: "/library" keeps "/library/x" and refuses "/librarypwn".
        return (path == prefix || path.startsWith("$prefix/")) && !path.contains("..")
    }

    /**
     * True when a message came from the same scheme, host and port as [origin].
     * An origin without a rule matches nothing.
     */
    fun fromLibrary(messageOrigin: String, origin: String = ORIGIN): Boolean {
        val rule = ruleOf(origin)
        return rule.isNotEmpty() && rule == ruleOf(messageOrigin)
    }

    /** The reader entrypoint, pinned to the visual theme; [lang] is passed only
     *  when it is a supported language. */
    fun startUrl(dark: Boolean, lang: String, origin: String = ORIGIN): String =
        "$origin/?embed=1&theme=${if (dark) "dark" else "light"}" +
            "&lang=${lang.takeIf { it in setOf("", "", "") } ?: ""}"
}
