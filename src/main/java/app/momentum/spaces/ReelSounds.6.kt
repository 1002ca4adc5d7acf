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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

@Composable
fun SavedSoundsSheet(vm: SocialViewModel, dismiss: () -> Unit) {
  val t = Momentum.tokens
  ModalBottomSheet(onDismissRequest = dismiss, containerColor = t.bg) {
    Column(
      Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      // The description is a fixed, untranslated string, so it stays the same in every language
      // while the visible title is translated.
      Text(tr("Saved sounds"), modifier = Modifier.semantics { contentDescription = "savedSoundsTitle" }, color = t.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
      if (vm.savedSounds.isEmpty()) {
        // The empty state names the gesture that fills it.
        Text(tr("No saved sounds yet. Tap ♪ on any reel and save its sound."), color = t.muted, style = MaterialTheme.typography.bodyMedium)
      }
      // Rows follow the iteration order of savedSounds; when it is empty, no rows are drawn and
      // only the hint above shows.
      for ((audioId, label) in vm.savedSounds) {
        // Taps are disabled while vm.soundBusy is true, so a second useSavedSound call can't start
        // during one already running. The same dismiss is passed along with the sheet's own.
        Row(
          Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(t.surface)
            .clickable(enabled = !vm.soundBusy, onClickLabel = tr("Use this sound")) { useSavedSound(vm, audioId, dismiss) }
            .heightIn(min = 56.dp).padding(horizontal = 14.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text("♪", color = t.selected, style = MaterialTheme.typography.titleLarge)
          // weight(1f) gives the label the row's remaining width after the ♪ glyph.
          Text(
            tr("{0} · Original audio", label),
            Modifier.padding(start = 12.dp).weight(1f),
            color = t.text,
            style = MaterialTheme.typography.bodyLarge
          )
        }
      }
    }
  }
}
