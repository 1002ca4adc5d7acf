/*
 * Renders one tile of a lazy list of filters: a 66 dp preview of the thumbnail tinted by the
 * filter's color matrix, with the translated filter name below it. A tile counts as selected when
 * the look filter in the held edits equals this filter's id, and that one flag drives the accent
 * border, the accent label and the selected semantics. Tapping passes commit a copy of the edits
 * with only the look filter replaced. Selection is read from the edits given at construction, so a
 * tile shows a new choice only when built again with updated edits.
 */
package app.momentum.spaces.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.PhotoEdits
import app.momentum.account.PhotoLook
import app.momentum.design.tr

/**
 * Draws one filter tile: a preview of [thumb] with that filter applied, and its label.
 */
internal class FilterControlsItemContent(
  private val items: List<PhotoLook.Filter>,
  private val edits: PhotoEdits,
  private val commit: (PhotoEdits) -> Unit,
  private val thumb: ImageBitmap?,
) {
  /**
   * The index must be valid for items, or the list lookup throws.
   */
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    val f: PhotoLook.Filter = items[index]
    // Ids are compared rather than filter objects, so two tiles sharing an id would both show as
    // selected.
    val selected: Boolean = edits.look.filter == f.id
    // The radio-button role plus the selected flag let accessibility services announce each tile
    // as an option with its checked state.
    Column(
      modifier = Modifier
          .width(72.dp)
          .clickable(
        onClickLabel = tr(f.name),
        role = Role.RadioButton,
        onClick = { commit(edits.copy(look = edits.look.copy(filter = f.id))) },
      )
          .semantics(mergeDescendants = false) { this.selected = selected },
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Clipping comes first so the border, the dark backdrop and the cropped image all keep the
      // 10 dp rounded corners.
      Box(
        modifier = Modifier
            .size(66.dp)
            .clip(shape = RoundedCornerShape(10.dp))
            .then(
          if (selected) Modifier.border(
            width = 2.dp,
            color = Accent,
            shape = RoundedCornerShape(10.dp),
          )
          else Modifier,
        )
            .background(color = Color.DarkGray),
        contentAlignment = Alignment.TopStart,
      ) {
        val bmp = thumb
        // With no thumbnail the tile stays an empty dark gray square, and the label is still
        // shown.
        if (bmp != null) {
          // The matrix comes from a look built from this filter's id alone, not from the held
          // edits.
          Image(
            bitmap = bmp,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            colorFilter = ColorFilter.colorMatrix(ColorMatrix(PhotoLook(f.id).matrix())),
          )
        }
      }
      Text(
        text = tr(f.name),
        modifier = Modifier.padding(top = 4.dp),
        color = if (selected) Accent else Color.White,
        style = MaterialTheme.typography.labelMedium,
      )
    }
  }
}
