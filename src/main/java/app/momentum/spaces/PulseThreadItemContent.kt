/*
 * Renders one reply of a thread as a lazy-list row: a 50dp indent, then a rounded surface card.
 * The card holds the author's avatar, name and relative time, the rich reply text, any linked
 * content, and a Reply action that hands this reply to the view model. A vertical rail is drawn
 * behind each row at a fixed offset. The row whose index equals the last index of self ends its
 * rail at mid-height.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.Reply
import app.momentum.design.Geometry
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class PulseThreadItemContent(
    val items: List<Reply>,
    val self: List<Reply>,
    val tokens: MomentumTokens,
    val model: SocialViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items or this lookup throws, while the end-of-rail check
        // below compares it against self instead.
        val r = items[idx]
        val last = idx == self.lastIndex
        // IntrinsicSize.Min fixes the row height from its children, so size.height in drawBehind
        // is the content height; drawBehind follows the gutter padding, so x is measured from
        // inside it.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
                .padding(horizontal = Geometry.gutter)
                .drawBehind {
                    // thread rail; the last reply stops it halfway down
                    val x =
                        50.dp.toPx() + 14.dp.toPx()
                    // x is 64dp, the 50dp spacer plus the card's 14dp padding; for a 120px row,
                    // the last reply's line ends at 60px.
                    drawLine(
                        tokens.border,
                        Offset(x, 0f),
                        Offset(x, if (last) size.height / 2f else size.height),
                        1.dp.toPx(),
                    )
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.width(50.dp))
            // weight(1f) gives the card all the width left after the spacer.
            Column(
                modifier = Modifier.weight(1f).clip(MaterialTheme.shapes.medium)
                    .background(tokens.surface).padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ProfileAvatar(
                        r.name,
                        LocalKnownPhoto.current(r.actorId),
                        model,
                        28.dp
                    )
                    // Weight with fill false lets a long name shrink and ellipsize instead of
                    // pushing the time label out of the row.
                    Text(
                        r.name,
                        style = MaterialTheme.typography.labelLarge,
                        color = tokens.text,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 8.dp)
                            .weight(1f, fill = false)
                    )
                    Text(
                        " · " + ago(r.at),
                        style = MaterialTheme.typography.labelMedium,
                        color = tokens.muted
                    )
                }
                RichText(
                    r.content, style = MaterialTheme.typography.bodyLarge, color = tokens.text,
                    modifier = Modifier.padding(top = 6.dp)
                )
                LinkedContent(r.content, r.actorId, model)
                // Clipping before clickable rounds the ripple; the padding after it lies inside
                // the clickable area, enlarging the tap target.
                Text(
                    "Reply".tr(),
                    style = MaterialTheme.typography.labelLarge,
                    color = tokens.selected,
                    modifier = Modifier.padding(top = 4.dp).clip(RoundedCornerShape(8.dp))
                        .clickable(onClickLabel = "Reply to this part") { model.stageReply(r) }
                        .padding(horizontal = 2.dp, vertical = 8.dp)
                )
            }
        }
    }
}
