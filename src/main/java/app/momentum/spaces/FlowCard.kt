package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.momentum.account.Post

/**
 * A Flow post as a reel: its video (up to the player) or picture on black, the author row with
 * Follow, the caption and its sound, and the reel actions and the more menu down the side.
 */
@Composable
fun FlowCard(post: Post, vm: SocialViewModel) {
    Box(Modifier.fillMaxWidth().heightIn(min = 420.dp).clip(RoundedCornerShape(20.dp)).background(Color.Black)) {
        // A video shows its first frame until played.
        post.media.firstOrNull()?.let { PulseMedia(it, vm, "Reel from ${post.name}") }
        Column(Modifier.align(Alignment.BottomStart).padding(start = 4.dp, end = 72.dp, bottom = 12.dp)) {
            FlowAuthorRow(post, vm)
            if (post.caption.isNotBlank()) {
                FoldedCaption(post.caption, MaterialTheme.typography.bodyMedium, Color.White, Modifier.padding(horizontal = 8.dp))
            }
            SoundChip(post, vm, Modifier.padding(start = 8.dp, top = 6.dp))
        }
        Column(Modifier.align(Alignment.BottomEnd).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            FlowAction(if (post.liked) "like-tilted-right" else "like", if (post.liked) "Unlike" else "Like", post.liked, post.likes?.takeIf { !post.likesHidden }?.toString()) {
                vm.toggle(post, "like")
            }
            FlowAction("comment-momentum", "Replies", false, post.comments.toString()) { vm.openReplies(post) }
            FlowAction("repost", if (post.reposted) "Undo repost" else "Repost", post.reposted, post.reposts.toString()) { vm.toggle(post, "repost") }
            FlowAction("save", if (post.saved) "Unsave" else "Save", post.saved, null) { vm.toggle(post, "save") }
            FlowMoreButton(post, vm)
        }
    }
}
