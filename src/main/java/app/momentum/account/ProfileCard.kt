/*
 * Carries a smaller set of profile fields and builds its photo path the same way Profile does.
 */
package app.momentum.account

import java.net.URLEncoder

data class ProfileCard(val id: String, val displayName: String, val username: String?, val photoVersion: String?, val following: Boolean, val requested: Boolean) {
    val photoPath: String? get() = photoVersion?.let { "/api/v2/profiles/$id/photo?v=${URLEncoder.encode(it, "UTF-8")}" }
}
