/*
 * Splits the build's education origin into scheme, host, port and authority. It then decides
 * whether My Uni may run: https is required, with http only behind the local-development switch,
 * and the account must be UUID-shaped. It also decides which URIs belong to that origin.
 */
package app.momentum.spaces

import android.net.Uri
import kotlin.text.Regex

/**
 * My Uni stays on the selected Momentum host.
 */
internal object MyUniHostPolicy {
    private const val ALLOW_HTTP_FOR_LOCAL_DEVELOPMENT = false

    private val originUri = Uri.parse(BuildConfig.EDUCATION_ORIGIN)
    val ORIGIN = BuildConfig.EDUCATION_ORIGIN.trimEnd('/')
    private val SCHEME = originUri.scheme!!
    private val HOST = originUri.host!!
    private val PORT = originUri.port
    val AUTHORITY = originUri.authority!!
    const val PREFIX = "/my-uni-app/"
    val HOME = "$ORIGIN${PREFIX}campus/index.html"
    val httpAllowed = SCHEME == "http" && ALLOW_HTTP_FOR_LOCAL_DEVELOPMENT

    /** True when the origin is usable and the account is a UUID. */
    fun available(account: String): Boolean {
        val secure = SCHEME == "https" || httpAllowed
        if (!secure) return false
        return account.matches(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
    }

    fun owned(uri: Uri): Boolean {
        // URIs that carry user info are rejected even on the right host.
        if (uri.scheme != SCHEME || uri.host != HOST || uri.userInfo != null) return false
        val port = uri.port
        // With no explicit origin port, the scheme's default also matches: for an https origin,
        // both host and host:443 count as owned.
        return port == PORT || (PORT == -1 && port in setOf(-1, if (SCHEME == "https") 443 else 80))
    }

}
