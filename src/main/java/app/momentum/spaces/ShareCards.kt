/*
 * Draws a shared item embedded in a post, picking the branch by a kind string and using ShareCards
 * for loading and for tap callbacks. Each branch keeps its state and its load effect keyed by id,
 * so a new id starts again from empty and loads again. Until a value arrives, nothing is drawn.
 * Profile and video rows are built by hand or through ShareCardLine, which gives them the same
 * rounded, raised, tappable look.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Post
import app.momentum.account.Profile
import app.momentum.account.WatchVideo
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * Holds what ShareCard needs. social loads posts and draws post cards and avatars, watch loads
 * videos, and profile is a suspending lookup that may return null. The three callbacks run when
 * the matching card is tapped.
 */
class ShareCards(
    val social: SocialViewModel,
    val watch: WatchViewModel,
    val profile: suspend (String) -> Profile?,
    val openPost: (Post) -> Unit,
    val openVideo: (WatchVideo) -> Unit,
    val openProfile: (String) -> Unit,
)

/**
 * A shared post, profile or video inside a post: it loads what [id] names and opens it on a tap.
 * A post that can't be loaded says so; a profile or video that can't be loaded shows nothing.
 */
@Composable
fun ShareCard(kind: String, id: String, cards: ShareCards) {
    val tokens = Momentum.tokens
    /**
     * A kind other than post, profile or video matches no branch, so nothing is drawn.
     */
    when (kind) {
        "post" -> {
            // Both states are remembered per id, so a changed id resets to null and not loaded
            // instead of showing the previous post.
            var post by remember(id) { mutableStateOf<Post?>(null) }
            var loaded by remember(id) { mutableStateOf(false) }
            // loaded becomes true only after postById returns, so the "not available" line stays
            // hidden while the lookup is still running.
            LaunchedEffect(id) {
                post = cards.social.postById(id)
                loaded = true
            }
            // Copying to a local val allows the smart cast to non-null, which the click lambda
            // needs; a delegated property can't be smart cast.
            val p = post
            if (p != null) {
                // Clipping comes before clickable so the press ripple stays inside the 16 dp
                // rounded corners.
                Column(Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClickLabel = tr("Open post")) { cards.openPost(p) }) {
                    PostCard(p, cards.social, compact = true)
                }
            } else if (loaded) {
                // The empty lambda keeps the fallback row tappable but has no effect.
                ShareCardLine("post", tr("This post isn't available."), null) {}
            }
        }
        "profile" -> {
            var profile by remember(id) { mutableStateOf<Profile?>(null) }
            // runCatching turns a thrown lookup into null, so a failure and a missing profile both
            // leave this branch drawing nothing.
            LaunchedEffect(id) { profile = runCatching { cards.profile(id) }.getOrNull() }
            profile?.let { p ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(tokens.raised)
                        .clickable(onClickLabel = tr("Open profile")) { cards.openProfile(p.id) }
                        .heightIn(min = 56.dp).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProfileAvatar(p.displayName, p.photoPath, cards.social, 40.dp)
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(p.displayName, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                        // Username is optional; when it is null only the display name appears.
                        p.username?.let { Text("@$it", color = tokens.muted, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
        "video" -> {
            var video by remember(id) { mutableStateOf<WatchVideo?>(null) }
            // As with profiles, a failed or empty video lookup draws nothing, and the video is
            // loaded again when id changes.
            LaunchedEffect(id) { video = runCatching { cards.watch.client.video(id) }.getOrNull() }
            // Shown with the watch icon: the title goes on the first line and the channel name on
            // the second.
            video?.let { v -> ShareCardLine("watch", v.title, v.channel.name) { cards.openVideo(v) } }
        }
    }
}

/**
 * Shared row for simple cards: an icon, a one-line title and an optional one-line subtitle, both
 * cut with an ellipsis, at least 56 dp tall. Tapping it calls open.
 */
@Composable
private fun ShareCardLine(icon: String, title: String, subtitle: String?, open: () -> Unit) {
    val tokens = Momentum.tokens
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(tokens.raised)
            .clickable(onClick = open).heightIn(min = 56.dp).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleIcon(icon, null, tint = tokens.selected, size = 22.dp)
        Column(Modifier.padding(start = 10.dp)) {
            Text(title, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            subtitle?.let { Text(it, color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
