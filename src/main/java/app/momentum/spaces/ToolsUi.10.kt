package app.momentum.spaces

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr

// Menu items of a tool file row; each item closes the menu before running its action.
@Composable
internal fun ColumnScope.FileRowMenuItems(
  file: ToolsViewModel.ToolFile,
  onOpen: () -> Unit,
  onShare: () -> Unit,
  onRename: () -> Unit,
  onDelete: () -> Unit,
  expanded: MutableState<Boolean>,
  tokens: MomentumTokens,
) {
  // "Open with" is left out for PDF files and for kinds marked previewOnly; every other kind shows
  // it first.
  if (file.kind != ToolsViewModel.Kind.Pdf && !file.kind.previewOnly) {
    DropdownMenuItem(
      text = { Text(tr("Open with")) },
      onClick = {
        expanded.value = false
        onOpen()
      },
      leadingIcon = { RoleIcon("open_new") },
    )
  }
  // Share, Rename and Delete appear for every file kind, so the menu always has at least three
  // items.
  DropdownMenuItem(
    text = { Text(tr("Share")) },
    onClick = {
      expanded.value = false
      onShare()
    },
    leadingIcon = { RoleIcon("mail") },
  )
  DropdownMenuItem(
    text = { Text(tr("Rename")) },
    onClick = {
      expanded.value = false
      onRename()
    },
    leadingIcon = { RoleIcon("edit") },
  )
  // Delete's label and icon both take the error color.
  DropdownMenuItem(
    text = { Text(tr("Delete"), color = tokens.error) },
    onClick = {
      expanded.value = false
      onDelete()
    },
    leadingIcon = { RoleIcon("close", null, tint = tokens.error, size = 20.dp) },
  )
}
