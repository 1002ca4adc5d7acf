/*
 * Builds the spreadsheet editing screen: a title bar with close, rename, undo/redo and an overflow
 * menu of save and export actions, a grid area, and a formula bar above a row of quick-insert
 * tokens. SheetEditor owns the screen's local UI state, including one MutableState<TextFieldValue>
 * for the cell being edited. It passes that state to FormulaBar and to the helpers commitCell,
 * saveSheet and selectCell, so all of them read and write the same edit buffer. Grid taps, the IME
 * Done action and the check button all move the selection through selectCell, and every menu
 * action except rename first passes through commitCell or saveSheet. When the model reports an
 * unsupported workbook, the grid is replaced by a notice and the formula bar and quick row are
 * left out.
 */
package app.momentum.spaces

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

@Composable
private fun SheetEditor(model: ToolsViewModel, actions: FileActions) {
    // Keyed on model.sheetFile, so opening a different file throws away the old buffer and seeds a
    // new one from model.cellInput(). The MutableState object itself is kept, not just its value,
    // because the helpers below take it as a parameter and write into it.
    val editorState = remember(model.sheetFile) { mutableStateOf(TextFieldValue(model.cellInput())) }
    // Local delegate over the same state, so `editor = ...` here updates editorState.value that
    // the helpers see.
    var editor by editorState
    // Set by the formula field's focus callback and read by FormulaBar to show or hide the check
    // button.
    var cellFocused by remember { mutableStateOf(false) }
    var renameOpen by remember { mutableStateOf(false) }
    var confirmHome by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Shared by the formula field and the quick-insert row, so inserting a token can return
    // keyboard focus to the field.
    val focus = remember { FocusRequester() }

    // imePadding lifts the formula bar and quick row above the soft keyboard instead of letting it
    // cover them.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding(),
    ) {
        // ── title bar ────────────────────────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With unsaved changes this only opens the three-way dialog below. Otherwise it leaves
            // at once with no prompt.
            IconButton(onClick = {
                if (model.sheetDirty) confirmHome = true
                else {
                    model.goHome()
                    model.goBack()
                }
            }) { Icon(Icons.Default.Close, tr("Close")) }
            // Tapping the title opens the same rename prompt as the menu entry. weight(1f) lets
            // the name take the leftover width and ellipsize before it pushes the action icons
            // off-screen.
            Text(
                model.sheetName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .weight(1f)
                    .clickable { renameOpen = true },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Enabled state follows model.canUndo, so the button greys out when there is nothing
            // to undo. Redo below does the same with canRedo.
            IconButton(onClick = { model.undoSheet() }, enabled = model.canUndo) {
                Icon(Icons.Default.Undo, tr("Undo"))
            }
            IconButton(onClick = { model.redoSheet() }, enabled = model.canRedo) {
                Icon(Icons.Default.Redo, tr("Redo"))
            }
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, tr("More")) }
                // Each item sets menuOpen to false before acting, so the menu is gone before any
                // dialog or share sheet shows.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // commitCell runs on the current buffer before exportPdf, so whatever it does
                    // with the field's text happens ahead of the export.
                    DropdownMenuItem(
                        text = { Text(tr("Export as PDF")) },
                        leadingIcon = { Icon(Icons.Default.PictureAsPdf, null) },
                        onClick = {
                            menuOpen = false
                            commitCell(model, editorState)
                            model.exportPdf(landscape = true)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Save")) },
                        leadingIcon = { Icon(Icons.Default.Save, null) },
                        onClick = { menuOpen = false; saveSheet(model, editorState, false) },
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Export as CSV")) },
                        leadingIcon = { Icon(Icons.Default.DataObject, null) },
                        onClick = {
                            menuOpen = false
                            saveSheet(model, editorState, true)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Export as Excel")) },
                        leadingIcon = { Icon(Icons.Default.TableChart, null) },
                        onClick = {
                            menuOpen = false
                            saveSheet(model, editorState) {
                                // Passed to saveSheet as a callback and run only when saveSheet
                                // calls it. Sharing is skipped if model.sheetFile is null at that
                                // moment.
                                model.sheetFile?.let { actions.share(it) }
                            }
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Save a copy as Excel")) },
                        leadingIcon = { Icon(Icons.Default.SaveAs, null) },
                        onClick = {
                            menuOpen = false
                            saveSheet(model, editorState) {
                                // Same pattern as the Excel export, but hands the file to
                                // actions.saveCopy instead of actions.share.
                                model.sheetFile?.let { actions.saveCopy(it) }
                            }
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Rename sheet")) },
                        leadingIcon = { Icon(Icons.Default.DriveFileRenameOutline, null) },
                        onClick = { menuOpen = false; renameOpen = true },
                    )
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)

        // weight(1f) gives the grid all the height left between the title bar and the formula bar.
        Box(Modifier.weight(1f)) {
            if (model.xlsxUnsupported) {
                XlsxUnsupported()
            } else {
                // Grid taps go through selectCell with the tapped row and column, and commits go
                // through commitCell. Both receive editorState, so the grid and the formula bar
                // share one buffer.
                SheetGrid(
                    onCommit = { commitCell(model, editorState) },
                    onPick = { r, c -> selectCell(model, editorState, r, c) },
                )
            }
        }

        if (!model.xlsxUnsupported) {
            FormulaBar(model, editorState, focus, { editor = it }, cellFocused, { cellFocused = it })
            // Replaces the current selection with the token and puts the caret just after it. min
            // and max are used so a selection dragged backwards still gives start ≤ end. Example:
            // text "=A1+" with the caret at 4 and fn "SUM(" gives "=A1+SUM(" with the caret at 8.
            // Text "=B2" with 1..3 selected and fn "MAX(" gives "=MAX(" with the caret at 5.
            QuickFunctionRow(
                onInsert = { fn ->
                    val start = editor.selection.min
                    val end = editor.selection.max
                    val text = editor.text.replaceRange(start, end, fn)
                    editor = TextFieldValue(text, TextRange(start + fn.length))
                    focus.requestFocus()
                },
            )
        }
    }

    // onSave changes the screen to "home" only inside saveSheet's callback, so the editor stays
    // open until that callback fires. onDiscard clears sheetDirty, changes the screen right away,
    // then calls model.refresh().
    ThreeChoiceConfirmDialog(
        open = confirmHome,
        title = tr("Save before closing?"),
        message = tr("This spreadsheet has unsaved changes."),
        saveLabel = tr("Save"),
        discardLabel = tr("Discard"),
        onSave = {
            confirmHome = false
            commitCell(model, editorState)
            model.saveSheet {
                model.screen = "home"
            }
        },
        onDiscard = {
            confirmHome = false
            model.sheetDirty = false
            model.screen = "home"
            model.refresh()
        },
        onDismiss = { confirmHome = false },
    )

    // The prompt is composed only while renameOpen is true, which is why open is passed as a
    // constant true. renameOpen is cleared on both confirm and dismiss.
    if (renameOpen) {
        // A null result means the prompt was dismissed.
        TextPromptDialog(
            open = true,
            title = tr("Rename sheet"),
            label = tr("Sheet name"),
            initial = model.sheetName,
            onConfirm = {
                renameOpen = false
                it?.let { name -> model.renameSheet(name) }
            },
        )
    }
}

/** The name box + formula bar bound to the current selection and edit state. */
@Composable
private fun FormulaBar(
    model: ToolsViewModel,
    editor: MutableState<TextFieldValue>,
    focus: FocusRequester,
    onEditor: (TextFieldValue) -> Unit,
    cellFocused: Boolean,
    onFocused: (Boolean) -> Unit,
) {
    // Supplies the tint for the check button.
    val tokens = MomentumTokens.current

    Row(
        Modifier
            .fillMaxWidth()
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read-only name box with a no-op onValueChange. It only mirrors the selected cell through
        // CellRef.name, and the same name goes into its accessibility description.
        OutlinedTextField(
            value = CellRef.name(model.selRow, model.selCol),
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            shape = SquircleShape,
            modifier =
                Modifier
                    .width(86.dp)
                    .semantics { contentDescription = tr("Cell {0}", CellRef.name(model.selRow, model.selCol)) },
        )
        Spacer(Modifier.width(6.dp))
        Row(
            Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Input is cut to 4000 characters through take(), so a 5000-character paste keeps only
            // its first 4000. copy() leaves the selection and composition as the field reported
            // them.
            OutlinedTextField(
                value = editor.value,
                onValueChange = { onEditor(it.copy(text = it.text.take(4000))) },
                singleLine = true,
                shape = SquircleShape,
                placeholder = { Text(tr("Cell contents")) },
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done,
                    ),
                keyboardActions = KeyboardActions(
                    onDone = { selectCell(model, editor, model.selRow + 1, model.selCol) },
                    onNext = { selectCell(model, editor, model.selRow + 1, model.selCol) },
                ),
                modifier =
                    Modifier
                        .weight(1f)
                        .focusRequester(focus)
                        .onFocusChanged { onFocused(it.isFocused) }
                        .semantics { contentDescription = tr("Cell contents") },
            )
            // The check button shows only while the formula field has focus, as reported through
            // onFocused. It does the same move-down-one-row action as the IME Done key.
            AnimatedVisibility(cellFocused, enter = fadeIn(), exit = fadeOut()) {
                IconButton(onClick = { selectCell(model, editor, model.selRow + 1, model.selCol) }) {
                    Icon(
                        Icons.Outlined.Check,
                        contentDescription = tr("Enter"),
                        tint = tokens.selected,
                    )
                }
            }
        }
    }
}

/** Insertable functions/operators; tapping one inserts it into the active edit. */
private val QUICK = listOf("=", "SUM(", "AVERAGE(", "MIN(", "MAX(", "COUNT(", "+", "-", "*", "/", "(", ")", ":", ",")

/**
 * Lays out the QUICK tokens in a horizontally scrolling row. Navigation-bar inset padding keeps
 * the row clear of the system gesture or button area at the bottom.
 */
@Composable
private fun QuickFunctionRow(onInsert: (String) -> Unit) {
    val tokens = MomentumTokens.current

    LazyRow(
        contentPadding = PaddingValues(horizontal = 8.dp),
        modifier =
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        // The first padding sits outside the clip and click area and spaces the chips apart. The
        // second padding is inside, so the rounded ripple covers the text plus 10dp by 8dp.
        items(QUICK) { fn ->
            Text(
                fn,
                fontWeight = FontWeight.Medium,
                modifier =
                    Modifier
                        .padding(horizontal = 4.dp)
                        .clip(SquircleShape)
                        .clickable { onInsert(fn) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                color = tokens.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Shown in place of the grid when model.xlsxUnsupported is true. SheetEditor also omits the
 * formula bar and quick row in that case, so the user cannot edit the sheet.
 */
@Composable
private fun XlsxUnsupported() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(tr("Excel files aren't supported yet"), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                tr("Saved data is kept safe. Editing and evaluation coming soon."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
