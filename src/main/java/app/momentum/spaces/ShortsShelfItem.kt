/*
 * Renders one lazy-list item of the shorts shelf. The index picks a WatchVideo, and a clipped,
 * fixed-size card stacks its thumbnail under a bottom overlay with the title and view count.
 * Tapping runs a ShortsPlayAction built from the view model, the video and openShorts, and the
 * card's children merge into one semantics node described by ShortDescription.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.WatchVideo
import app.momentum.design.MomentumTokens

/** Item content of the shorts shelf: a rounded 9:16 card with thumbnail, title and view count. */
class ShortsShelfItem(
  private val items: List<WatchVideo>,
  private val tokens: MomentumTokens,
  private val model: WatchViewModel,
  private val openShorts: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or the lookup throws.
    val video = items[index]
    // A 168dp width at 9:16 gives a height of 168 × 16 / 9 ≈ 298.7dp. The click action and
    // semantics properties are remembered against their keys, so they are rebuilt only when the
    // model, video or callback changes.
    Box(
      modifier =
        Modifier.width(168.dp)
          .aspectRatio(9f / 16f)
          .clip(RoundedCornerShape(22.dp))
          .background(tokens.raised)
          .clickable(
            onClickLabel = "Play short",
            onClick = remember(model, video, openShorts) { ShortsPlayAction(model, video, openShorts) },
          )
          .semantics(mergeDescendants = true, properties = remember(video) { ShortDescription(video) }),
    ) {
      // Box draws its children in order, so the thumbnail fills the card behind the text column.
      Thumbnail(video, model, Modifier.fillMaxSize(), false)
      // The gradient darkens toward the bottom, reaching 70% black, so the white text stays
      // legible over the thumbnail.
      Column(
        modifier =
          Modifier.align(Alignment.BottomStart)
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))))
            .padding(12.dp)
      ) {
        Text(video.title, color = Color.White, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Views are shown as the string that views() returns, slightly dimmed below the title.
        Text(views(video.views), color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
      }
    }
  }
}
