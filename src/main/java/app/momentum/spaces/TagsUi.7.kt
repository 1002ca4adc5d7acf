package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

// One tag: who tagged you, a preview of the tagged post and the approve or removal buttons.
@Composable
private fun TagRow(
    item: ProfileViewModel.TagItem,
    profiles: ProfileViewModel,
    social: SocialViewModel,
    open: (String) -> Unit,
) {
    val tokens = Momentum.tokens
    // Read once into a local so the null checks below smart-cast; null means the tagged post no
    // longer exists.
    val post = item.post
    Column(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(tokens.surface)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(
                item.by,
                LocalKnownPhoto.current(item.tag.byId),
                social,
                36.dp,
                modifier = Modifier.clickable(
                    onClickLabel = "Open ${item.by}'s profile",
                    onClick = { open(item.tag.byId) },
                ),
            )
            Text(
                "${item.by} tagged you",
                style = MaterialTheme.typography.titleSmall,
                color = tokens.text,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            post?.let {
                Text(
                    it.kind.replaceFirstChar { ch -> ch.uppercase() },
                    style = MaterialTheme.typography.labelMedium,
                    color = tokens.muted,
                )
            }
        }
        if (post == null) {
            Text(
                tr("This post isn't available any more."),
                style = MaterialTheme.typography.bodyMedium,
                color = tokens.muted,
                modifier = Modifier.padding(top = 8.dp),
            )
        } else {
            Row(
                Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClickLabel = "Open the post") {
                        social.openPost(post, profiles)
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (post.media.isNotEmpty()) {
                    Box(Modifier.size(56.dp), contentAlignment = Alignment.TopStart) {
                        // The tile's own click opens the same post as the row, so tapping the
                        // thumbnail or the caption does the same thing.
                        PostTile(post, social) { social.openPost(post, profiles) }
                    }
                }
                RichText(
                    post.caption.ifBlank { "A ${post.kind} post" },
                    MaterialTheme.typography.bodyMedium,
                    tokens.text,
                    Modifier
                        .padding(start = if (post.media.isNotEmpty()) 10.dp else 0.dp)
                        .weight(1f),
                    3,
                )
            }
        }
        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Pending tags offer approve or remove; an approved tag can only have removal
            // requested.
            if (!item.tag.approved) {
                // A tag on a post that is gone can't be approved.
                Button(
                    onClick = { profiles.approveTag(item) },
                    modifier = Modifier.heightIn(min = 44.dp),
                    enabled = post != null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = tokens.action,
                        contentColor = tokens.onAction,
                    ),
                ) { Text(tr("Approve")) }
                // Remove stays enabled when the post is gone, so a tag on a deleted post can still
                // be cleared even though it can't be approved.
                OutlinedButton(
                    onClick = { profiles.removeTag(item) },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) {
                    Text(tr("Remove"), style = MaterialTheme.typography.labelLarge, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                OutlinedButton(
                    onClick = { profiles.requestTag(item) },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) {
                    Text(tr("Request removal"), style = MaterialTheme.typography.labelLarge, color = tokens.action, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
