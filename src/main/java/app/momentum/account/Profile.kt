/*
 * Carries a full profile with its privacy flags, its relation to the viewer and its counts;
 * hideLikeCounts defaults to false.
 */
package app.momentum.account

import java.net.URLEncoder

data class Profile(val id: String, val username: String?, val displayName: String, val bio: String, val website: String?, val photoVersion: String?, val appNumberVisible: Boolean, val `private`: Boolean, val archiveEnabled: Boolean, val isOwner: Boolean, val following: Boolean, val requested: Boolean, val posts: Int, val followers: Int, val followingCount: Int, val hideLikeCounts: Boolean = false) {
    /**
     * Null when there is no photo version; otherwise the version is URL-encoded into the query.
     */
    val photoPath: String? get() = photoVersion?.let { "/api/v2/profiles/$id/photo?v=${URLEncoder.encode(it, "UTF-8")}" }
}
