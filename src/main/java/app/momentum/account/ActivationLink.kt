package app.momentum.account

import java.net.URI
import java.net.URLDecoder

// The invite arrives as a link; reading it lets the id and the secret be filled in for the user.
object ActivationLink {
    data class Parsed(
        val activeId: String,
        val code: String,
    )

    fun parse(
        link: String?,
        origins: Set<String>,
    ): Parsed? {
        link ?: return null
        if (link.length > 400) return null
        // Components are read still-encoded and compared exactly.
        val uri = runCatching { URI(link) }.getOrNull() ?: return null
        // Only an allowed origin, exactly, and no user info.
        if (uri.scheme + "://" + uri.rawAuthority !in origins || uri.rawUserInfo != null) return null
        if (uri.path != "/activate") return null
        // The id comes from the query.
        val id = param(uri.rawQuery, "") ?: return null
        val typed = MomentumIdRules.canonical(id) ?: return null
        // The secret comes from the fragment.
        val code = param(uri.rawFragment, "code") ?: return null
        // Only a current id and a well-formed code are accepted.
        return if (MomentumIdRules.isCurrent(typed) && ActivationCode.valid(code)) Parsed(typed, ActivationCode.pretty(code)) else null
    }

    // Finds [name] in a raw component and decodes its value once; a value that fails to decode is skipped.
    private fun param(
        raw: String?,
        name: String,
    ): String? {
        raw ?: return null
        for (pair in raw.split(*charArrayOf())) {
            val kv = pair.split(*charArrayOf(), limit = 2)
            if (kv[0] == name) {
                runCatching { URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8") }.getOrNull()?.let { return it }
            }
        }
        return null
    }
}
