/*
 * Draws one pill-shaped font choice for a list index, showing the font's label in that font's own
 * typeface. Tapping the pill stores its font id in the shared text-entry state, which also decides
 * the selected styling and semantics, so chips built from the same state show a single choice.
 */
package app.momentum.spaces.camera

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.momentum.design.tr

// Renders one selectable font chip in the text entry font list.
internal class FontItemContent(
   val items: List<PhotoRender.Font>,
   val ctx: Context,
   val lDelegate: MutableState<TextEntryInput>,
) {
   @Composable
   operator fun invoke(lazyItem: LazyItemScope, i: Int) {
      val f = items[i]
      // Keyed on the font id, so PhotoRender loads the typeface again only when this slot shows a
      // different font, not on every recomposition.
      val fontFamily = remember(f.id) { FontFamily(PhotoRender.typeface(ctx, f.id)) }
      val label = tr(f.label)
      val isSelected = lDelegate.value.font == f.id
      val color = if (isSelected) Color.Black else Color.White
      val fontSize = 15.sp
      val bg = Modifier
         .clip(RoundedCornerShape(50))
         .background(if (isSelected) Color.White else Color.White.copy(alpha = 0.14f))
      val role = Role.RadioButton
      // Copies the whole input and changes only the font, so the other fields are kept; the state
      // is read when the click happens, so a remembered lambda still sees the latest value.
      val onClick = remember(f) { { lDelegate.value = lDelegate.value.copy(font = f.id) } }
      val clickable = Modifier.clickable(role = role, onClick = onClick)
      val properties = remember<SemanticsPropertyReceiver.() -> Unit>(f) {
         { selected = lDelegate.value.font == f.id }
      }
      val sem = Modifier.semantics(properties = properties)
      val shape = Modifier.heightIn(min = 40.dp)
      val padding = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)
      // The clip comes before the background and the click, so both the fill and the ripple are
      // rounded; the padding comes last, so it lies inside the tappable area.
      val text = Modifier
         .then(bg)
         .then(clickable)
         .then(sem)
         .then(shape)
         .then(padding)
      Text(text = label, modifier = text, color = color, fontSize = fontSize, fontFamily = fontFamily)
   }
}
