/*
 * Draws one post as a rounded card: a tappable author header, a folded caption and media, then, on
 * a full card only, the sound chip, linked content, a quoted post and the action row. Every tap
 * goes to the SocialViewModel: the header records a "profile" action and then opens the
 * organization or the profile, and the action row toggles "like", "repost" or "save", or opens
 * replies. A quoted post is drawn by this same function with compact set, and a compact card
 * returns before any quote is drawn, so quotes nest only one level deep.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Post
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * A post in a list: the author (opening their profile or organization), the caption, the media,
 * what the post links to or quotes, and like, reply, repost and save. A [compact] card (a shared
 * or quoted post, a thread in a sheet) shows only the author, the caption and the first picture.
 */
@Composable
fun PostCard(post: Post, social: SocialViewModel, compact: Boolean = false) {
    val tokens = Momentum.tokens
    val openProfile = LocalOpenProfile.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(tokens.surface)
            .padding(start = 12.dp, top = 10.dp, bottom = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = post.authorId.isNotBlank(), onClickLabel = "Open ${post.name}'s profile") {
                        // The "profile" action is recorded before opening, whichever of the two
                        // pages then opens.
                        social.postAction(post, "profile")
                        val org = post.org
                        // A post made under an organization opens that organization instead of the
                        // author's profile.
                        if (org != null) social.openOrganization(org.id) else openProfile(post.authorId)
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An organization's logo is used when it has one; with no organization or no logo,
                // the author's known photo is used.
                ProfileAvatar(post.name, post.org?.logo ?: LocalKnownPhoto.current(post.authorId), social, 36.dp)
                Column(Modifier.padding(start = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(post.name, color = tokens.text, fontWeight = FontWeight.SemiBold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                        // The badge shows only when official is exactly true; a missing
                        // organization shows none.
                        if (post.org?.official == true) OfficialBadge(Modifier.padding(start = 6.dp))
                    }
                    Text(ago(post.at), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (!compact) FlowMoreButton(post, social)
        }
        if (post.caption.isNotBlank()) {
            // A compact card folds the caption after 3 lines, a full card after 6.
            FoldedCaption(
                post.caption, MaterialTheme.typography.bodyLarge, tokens.text,
                Modifier.padding(top = 6.dp, end = 12.dp), lines = if (compact) 3 else 6,
            )
        }
        // A compact card shows at most the first media item (nothing when the list is empty) and
        // stops there, with no quote, notices or actions.
        if (compact) {
            post.media.firstOrNull()?.let { PulseMedia(it, social, "Photo or video from ${post.name}") }
            return@Column
        }
        // Unlike the compact card, each item here also gets the post itself.
        post.media.forEach { PulseMedia(it, social, "Photo or video from ${post.name}", post) }
        // Only posts whose kind is "flow" get the sound chip.
        if (post.kind == "flow") SoundChip(post, social, Modifier.padding(top = 6.dp))
        LinkedContent(post.caption, post.authorId, social)
        // The quote is drawn compact, so anything it quotes is not drawn.
        post.quote?.let { quoted ->
            Column(Modifier.padding(top = 10.dp, end = 12.dp)) { PostCard(quoted, social, compact = true) }
        }
        // This notice does not depend on quote, so it stands on its own when no quote is drawn.
        if (post.quoteUnavailable) {
            Text(tr("The quoted post isn't available."), Modifier.padding(top = 10.dp), color = tokens.muted,
                style = MaterialTheme.typography.bodySmall)
        }
        PostActions(post, social)
    }
}

/** A Feed post: pictures first, in the shared post card. */
@Composable
fun FeedCard(p: Post, social: SocialViewModel) = PostCard(p, social)

/** A Pulse post: a thought, with what it links to, in the shared post card. */
@Composable
fun PulseCard(p: Post, social: SocialViewModel) = PostCard(p, social)

/** Like, reply, repost and save, with their counts; like counts follow the author's and your choice. */
@Composable
private fun PostActions(post: Post, social: SocialViewModel) {
    val tokens = Momentum.tokens
    // For example, likesHidden false, LikeCounts.hideOthers true and a post by someone else gives
    // null, so Like shows no number; the same post by you shows its count.
    val likes = post.likes?.takeIf { !post.likesHidden && (!LikeCounts.hideOthers || social.isMine(post)) }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp, end = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        PostAction(if (post.liked) "like-tilted-right" else "like", if (post.liked) "Unlike" else "Like", post.liked, likes) {
            social.toggle(post, "like")
        }
        PostAction("comment-momentum", "Replies", false, post.comments) { social.openReplies(post) }
        PostAction("repost", if (post.reposted) "Undo repost" else "Repost", post.reposted, post.reposts) {
            social.toggle(post, "repost")
        }
        // An empty weighted row takes the leftover width, which pushes Save to the far end.
        Row(Modifier.weight(1f)) {}
        // Save passes no count, so it never shows a number.
        PostAction("save", if (post.saved) "Unsave" else "Save", post.saved, null) { social.toggle(post, "save") }
    }
}

/**
 * One action button: a rounded, tappable row at least 48 dp tall whose translated label serves as
 * both the click label and the icon's description. A count of null or zero shows the icon alone;
 * any positive count is shown beside it.
 */
@Composable
private fun PostAction(role: String, label: String, on: Boolean, count: Int?, onClick: () -> Unit) {
    val tokens = Momentum.tokens
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = tr(label), role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleIcon(role, tr(label), selected = on, tint = if (on) tokens.selected else tokens.muted, size = 22.dp)
        if (count != null && count > 0) {
            Text(count.toString(), Modifier.padding(start = 4.dp), color = tokens.muted, style = MaterialTheme.typography.labelMedium)
        }
    }
}
