package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import java.text.DateFormat
import java.util.Date
import kotlin.io.nameWithoutExtension

// The row for one tool file: its icon, name and details, and an overflow menu.
@Composable
internal fun FileRow(
    file: ToolsViewModel.ToolFile,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onShare: () -> Unit,
    onSaveCopy: () -> Unit,
    onDelete: () -> Unit,
) {
    val tokens = Momentum.tokens
    // Menu state lives only in this composition and resets if the row leaves it.
    var menuOpen by remember { mutableStateOf(false) }
    // Formatting is redone only when the modified time changes. The value is read as epoch
    // milliseconds and shown as a medium date with a short time.
    val dateText = remember(file.modified) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(file.modified))
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tokens.surface)
            .clickable(onClick = onOpen)
            .heightIn(min = 60.dp)
            .padding(start = 14.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the subtitle states the kind in words.
        Icon(kindIcon(file.kind), contentDescription = null, tint = tokens.selected, modifier = Modifier.size(24.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // The extension is dropped because the subtitle names the kind. The button's
            // description keeps the full file name.
            Text(file.file.nameWithoutExtension, style = MaterialTheme.typography.bodyLarge, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${tr(kindLabel(file.kind))} \u00b7 $dateText \u00b7 ${sizeLabel(file.size)}",
                style = MaterialTheme.typography.bodySmall, color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The Box anchors the dropdown to the overflow button.
        Box {
            IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(Geometry.touch)) {
                RoleIcon("more", tr("More for {0}", file.file.name), tint = tokens.muted)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before running its action, so the menu does not stay
                // open if the action opens a dialog or removes this row.
                DropdownMenuItem(text = { Text(tr("Edit"), color = tokens.text) }, onClick = { menuOpen = false; onEdit() })
                DropdownMenuItem(text = { Text(tr("Share"), color = tokens.text) }, onClick = { menuOpen = false; onShare() })
                DropdownMenuItem(text = { Text(tr("Save a copy"), color = tokens.text) }, onClick = { menuOpen = false; onSaveCopy() })
                DropdownMenuItem(text = { Text(tr("Delete"), color = tokens.text) }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}
