package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.tr

@Composable
private fun SheetEditor(model: ToolsViewModel) {
    val c = Momentum.tokens
    val actions = rememberFileActions(model)
    // Formula-bar text for the selected cell.
    val edit = remember { mutableStateOf(TextFieldValue(model.sheet.raw(model.selRow, model.selCol))) }
    // Set from the field's onFocusChanged and passed to tap with each cell tap.
    val focused = remember { mutableStateOf(false) }
    val showRename = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }   // back pressed with unsaved changes
    val menuOpen = remember { mutableStateOf(false) }
    // Attached to the formula field and shared with gridButtons, so the buttons can work with that
    // field.
    val requester = remember { FocusRequester() }
    // Read once per composition and handed to SheetGrid along with the model.
    val version = model.sheetVersion
    val sheetFile = model.sheetFile
    // Reload the formula bar when a different spreadsheet opens or the sheet is renamed; the
    // selection is not a key, so it never re-fires while a cell is being edited.
    LaunchedEffect(sheetFile, model.sheetName) {
        edit.value = TextFieldValue(model.sheet.raw(model.selRow, model.selCol))
    }

    // System back goes through onBack with the leaving flag instead of leaving the screen
    // directly, so the unsaved-changes dialog below can appear first.
    BackHandler { onBack(model, edit, leaving) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            // Avoid the notch / status bar and sit above the keyboard or gesture nav.
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title gains " •" while sheetDirty is true, for example "Q1" becomes "Q1 •".
        ToolsBar("${model.sheetName}${if (model.sheetDirty) " •" else ""}", { leave(model, edit, leaving) }, "Back to Tools", {
            openRename(showRename)
        }) {
            editorBarContent(model, edit, c, menuOpen, actions, showRename)
        }
        // Selected cell name, formula/value bar and clear button.
        Row(
            modifier = Modifier.fillMaxWidth().background(c.surface)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 52dp minimum keeps the field's left edge from shifting as the cell name changes
            // length.
            Text(
                CellRef.name(model.selRow, model.selCol),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = c.selected,
                modifier = Modifier.widthIn(min = 52.dp).semantics { cellSemantics(model, this) },
            )
            // weight(1f) gives the field whatever width the cell name and clear button leave.
            Box(
                modifier = Modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(10.dp)).background(c.raised).padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The Box stacks this hint under the text field, and it is only drawn while the
                // text is empty, so the first typed character hides it.
                if (edit.value.text.isEmpty()) {
                    Text(
                        tr("Type a value or =SUM(A1:A5)"),
                        style = MaterialTheme.typography.bodyLarge,
                        color = c.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Done and Next both call onEditorAction, so either keyboard action commits the
                // same way even though Next is the requested action.
                BasicTextField(
                    value = edit.value,
                    onValueChange = { onValueChange(edit, it) },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        color = c.text,
                        // Hint the user they're in formula mode.
                        fontFamily = if (edit.value.text.startsWith("=")) FontFamily.Monospace else FontFamily.Default,
                    ),
                    cursorBrush = SolidColor(c.selected),
                    modifier = Modifier.fillMaxWidth().focusRequester(requester).onFocusChanged { onFocusChange(focused, it) }.semantics { fieldSemantics(this) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next, autoCorrectEnabled = false),
                    keyboardActions = KeyboardActions(onDone = { onEditorAction(model, edit, this) }, onNext = { onEditorAction(model, edit, this) }),
                )
            }
            // Geometry.touch sizes the clear button as a full touch target.
            IconButton(onClick = { clearCell(model, edit) }, modifier = Modifier.size(Geometry.touch)) {
                trailingIcon(c)
            }
        }
        // Grid editing buttons in one horizontally scrollable strip.
        LazyRow(
            modifier = Modifier.fillMaxWidth().background(c.surface),
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) { gridButtons(c, edit, requester, this) }
        HorizontalDivider(thickness = 1.dp, color = c.border.copy(alpha = 0.25f))
        SheetGrid(model, version) { r, cc -> tap(focused, edit, model, r, cc) }
    }

    // A rename that changes sheetName is a key of the effect above, so it reloads the formula bar.
    if (showRename.value) RenameDialog(model.sheetName, onRename = { renameSheet(showRename, model, it) })
    // The dialogs come after the Column, so they are drawn over the editor.
    if (leaving.value) {
        UnsavedDialog(
            name = model.sheetName,
            onSave = { leaveSave(model, leaving) },
            onDiscard = { leaveDiscard(model, leaving) },
            onKeep = { dismissLeave(leaving) },
        )
    }
}
