/*
 * Renders one row of a lazy list of posts. Invoke reads the post at the given index from the list
 * supplied at construction and lays out its caption and counts beside an optional Boost button
 * that passes the post to the ads view model. All colors come from the shared tokens.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.Post
import app.momentum.design.MomentumTokens

/** A lazy item that renders a single post row with an optional boost CTA. */
internal class InsightsPostItem(
    private val items: List<Post>,
    private val tokens: MomentumTokens,
    private val ads: AdsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or the list lookup throws.
        val post = items[i]
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(tokens.surface).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the width the button does not use, so the button
            // keeps its natural size at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // A blank caption falls back to a label from the kind, so kind "video" shows "A
                // video post". Long captions stop at two lines with an ellipsis.
                Text(
                    post.caption.ifBlank { "A ${post.kind} post" },
                    color = tokens.text,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the first letter of kind is uppercased, so "photo" becomes "Photo". A null
                // likes count shows as 0.
                Text(
                    "${post.kind.replaceFirstChar { it.uppercase() }} · \u2665 ${post.likes ?: 0} · \ud83d\udcac ${post.comments} · \u21bb ${post.reposts}",
                    color = tokens.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Only public posts can be promoted, and only when ads are available.
            if (ads.available && post.visibility == "public") {
                // The minimum height keeps the tap target at least 44dp tall even though the
                // button text is small.
                TextButton(onClick = {
                    ads.boost(post)
                }, modifier = Modifier.heightIn(min = 44.dp)) { Text("Boost", color = tokens.accent) }
            }
        }
    }
}
