/*
 * Draws one row of a lazy list as a function object that the list calls with an item index. The
 * index selects a record from the constructor's list, and the row is built from that record and
 * the shared theme tokens. A tap passes the fixed mode and the record to the view model. The row
 * has a one-line title over a muted line of metadata.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.ModeRecord
import app.momentum.design.MomentumTokens

import app.momentum.design.tr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Recent-work row: the record's title, then its kind, status, ownership and time.
 * Tapping it opens the record.
 */
internal class ModeRecentItemContent(
  private val items: List<ModeRecord>,
  private val tokens: MomentumTokens,
  private val model: ModesViewModel,
  private val mode: SpaceMode,
) {
  /**
   * Built once per instance and reused for every row. DateTimeFormatter is immutable, so sharing
   * it across calls is fine.
   */
  private val fmt = DateTimeFormatter.ofPattern("d MMM, h:mm a")

  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // The index must be within items, or this throws; the list's item count has to match
    // items.size.
    val item = items[index]
    // updated is read as epoch milliseconds and shown in the device's current time zone, so the
    // same record can show different times on different devices.
    val whenText =
      Instant.ofEpochMilli(item.updated).atZone(ZoneId.systemDefault()).format(fmt)
    // clip comes before background so the fill takes the rounded shape. clickable comes before
    // heightIn and padding so the whole padded row responds to a tap.
    Row(
      Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(tokens.surface)
        .clickable(onClickLabel = "Open") { model.openRecord(mode, item) }
        .heightIn(min = 56.dp)
        .padding(14.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the column all the width left in the row.
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A blank title falls back to the kind's label, so the row never shows an empty first
        // line.
        Text(
          item.title.ifBlank { statusLabel(item.kind) },
          color = tokens.text,
          overflow = TextOverflow.Ellipsis,
          softWrap = false,
          maxLines = 1,
          style = MaterialTheme.typography.titleSmall,
        )
        // For example, kind "task", status "open" and owner true give label(task) · label(open) ·
        // yours · time. A blank status drops that segment, and a record the user doesn't own drops
        // "yours".
        val bits = statusLabel(item.kind) +
          (if (item.status.isNotBlank()) " · ${statusLabel(item.status)}" else "") +
          (if (item.owner) " · yours" else "") + " · $whenText"
        Text(bits, color = tokens.muted, style = MaterialTheme.typography.labelMedium)
      }
    }
  }
}

/** A record kind or status as a label: "in-review" reads "In review". */
internal fun statusLabel(value: String): String =
  tr(value.replace('-', ' ').replace('_', ' ').replaceFirstChar { it.uppercase() })
