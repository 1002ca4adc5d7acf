package app.momentum.account

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A feed post; [quote] holds the post it quotes, if any. */
data class Post(
    val id: String, val seq: Long, val authorId: String,
    val name: String, val kind: String, val caption: String,
    val visibility: String, val media: List<Media>, val at: Long,
    val following: Boolean, val liked: Boolean, val saved: Boolean,
    /** Null when the payload sends `likes` as null. */
    val likes: Int?,
    val reposted: Boolean,
    val reposts: Int, val comments: Int,
    val quote: Post? = null,
    /** True when the quoted post can't be shown. */
    val quoteUnavailable: Boolean = false,
    /** Expiry time; 0 when the payload has none. */
    val expires: Long = 0,
    /** Source id read from a Flow caption's sound marker (null for
     *  other kinds). [getSoundId] derives the grouping id. */
    val soundFrom: String? = null,
    /** Author hid the like count on this post. */
    val likesHidden: Boolean = false,
    /** Close Friends flag, taken as-is from the payload rather than
     *  derived from `visibility`. */
    val closeFriends: Boolean = false,
    /** "Not interested" hint from the viewer's feed settings. */
    val notInterested: Boolean = false,
    /** "Show less from this author" hint from the viewer's settings. */
    val lessFromAuthor: Boolean = false,
    /** Sound attribution for a Flow; null for other kinds. */
    val audio: ReelAudio? = null,
    val org: OrgRef? = null,
) {
    /** The sound id for grouping/navigation: the source reel, or this
     *  post itself when it has none. */
    val soundId: String get() = soundFrom ?: id

    companion object {
        /**
         * Ids of 1 to 64 letters, digits or hyphens. Any other id is dropped silently rather than
         * failing the post, and no slash or dot can reach the URL path.
         */
        private val MEDIA_ID = Regex("[A-Za-z0-9-]{1,64}")

        /**
         * Throws when id, seq, kind or at is missing or mistyped, when a media entry isn't an
         * object, or when a nested quote fails. An error inside a quote fails the whole post.
         */
        @Throws(JSONException::class)
        fun from(j: JSONObject): Post {
            // Only the stored caption is stripped. soundFrom below reads the raw caption, so the
            // marker is still there for Sounds.sourceId.
            val caption = j.optString("caption").let {
                // Flow captions carry a sound marker — strip it from
                // the caption.
                if (j.optString("kind") == "flow") Sounds.strip(it) else it
            }
            // A blank name falls back to "Momentum member" and a missing visibility to "public".
            // An absent likes reads as 0, not null. A parsed organization is also recorded in
            // OrgDirectory.seen as a side effect of parsing.
            return Post(
                id = j.getString("id"), seq = j.getLong("seq"), authorId = j.optString("author"),
                name = j.optString("name").ifBlank { "Momentum member" }, kind = j.getString("kind"),
                caption = caption, visibility = j.optString("visibility", "public"),
                media = (j.optJSONArray("media") ?: JSONArray()).let { a ->
                    (0 until a.length()).map { a.getJSONObject(it) }
                        // Only keep plausibly-valid media ids, since the id
                        // is put into a URL path below.
                        .filter { it.optString("id").matches(MEDIA_ID) }
                        .map { o ->
                            Media(
                                o.getString("id"), o.optString("mime"),
                                "/api/v2/media/" + o.getString("id")
                            )
                        }
                },
                at = j.getLong("at"),
                following = j.optBoolean("following"), liked = j.optBoolean("liked"),
                saved = j.optBoolean("saved"),
                // null only when `likes` is present and null
                likes = if (j.has("likes") && j.isNull("likes")) null else j.optInt("likes"),
                reposted = j.optBoolean("reposted"), reposts = j.optInt("reposts"),
                comments = j.optInt("comments"),
                quote = j.optJSONObject("quote")?.let { from(it) },
                quoteUnavailable = j.optBoolean("quoteUnavailable"),
                expires = j.optLong("expires"),
                soundFrom = if (j.optString("kind") == "flow")
                    Sounds.sourceId(j.optString("caption")) else null,
                likesHidden = j.optBoolean("likesHidden"),
                closeFriends = j.optBoolean("closeFriends"),
                notInterested = j.optBoolean("notInterested"),
                lessFromAuthor = j.optBoolean("lessFromAuthor"),
                audio = if (j.optString("kind") == "flow") ReelAudio.from(j.optJSONObject("audio")) else null,
                org = j.optJSONObject("organization")?.let { OrgRef.from(it) }?.also { OrgDirectory.seen[it.id] = it },
            )
        }
    }
}
