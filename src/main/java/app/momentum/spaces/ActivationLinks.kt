package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.momentum.account.ActivationLink
import java.net.URI

/**
 * The activation link handed over by [ActivateLinkActivity.take] and not yet used. The sign-in
 * screen starts activation with it; a signed-in phone shows [ActivationLinkWhileSignedIn].
 * An empty activeId marks a link that was opened but isn't a Momentum activation link.
 */
object ActivationLinks {
    var pending by mutableStateOf<ActivationLink.Parsed?>(null)

    /** Activation links are made on the Momentum ID website. */
    val origins: Set<String> = setOf(
        URI(BuildConfig.ID_ACCOUNT_URL).let { it.scheme + "://" + it.rawAuthority },
    )

    fun parse(link: String?): ActivationLink.Parsed? = ActivationLink.parse(link, origins)
}
