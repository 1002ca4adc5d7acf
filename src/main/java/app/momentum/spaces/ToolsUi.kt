/*
 * Draws the tools area in Jetpack Compose: a home list of tool tiles and recent files, a document
 * editor hosted in a WebView, a spreadsheet grid with a formula bar, and a PDF page viewer.
 * ToolsScreen picks the screen from the view model's screen string. Every screen reads and writes
 * its state on that one ToolsViewModel; the composables hold only dialog flags, drafts and view
 * handles. The document editor talks to a bundled page in both directions: native code calls Ed
 * functions through evaluateJavascript, and the page posts JSON messages back that set readiness,
 * the document and the caret's formatting state. Before saving, sharing, exporting or leaving, the
 * document editor pulls the page's content into the model, and the spreadsheet editor commits its
 * formula-bar draft.
 */
package app.momentum.spaces

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.FormatAlignCenter
import androidx.compose.material.icons.outlined.FormatAlignLeft
import androidx.compose.material.icons.outlined.FormatAlignRight
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.SaveAs
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.momentum.account.ChatFiles
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import app.momentum.spaces.ToolsViewModel.Kind
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.io.nameWithoutExtension
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.json.JSONTokener

/** File types the pickers accept. */
private val OPEN_TYPES = arrayOf(
    "application/pdf", ToolsViewModel.Kind.Doc.mime, ToolsViewModel.Kind.Sheet.mime, "text/csv",
    "text/comma-separated-values",
    "text/plain", "application/msword", "application/vnd.ms-excel",
    "application/octet-stream", "application/zip",
)

/**
 * Fixed grid sizes: column width, row height and the width of the row-number gutter. SheetGrid
 * multiplies COL_W by the column count to size the horizontally scrolled content; for example, 26
 * columns give 26 × 96 + 44 = 2540 dp.
 */
private val COL_W = 96.dp
/**
 * Height of every data row and its number cell; the column-letter header row uses 28 dp instead.
 */
private val ROW_H = 40.dp
private val NUM_W = 44.dp

/** Formula tokens offered for quick entry. */
private val QUICK = listOf("=", "SUM(", "AVERAGE(", "MIN(", "MAX(", "COUNT(", "+", "-", "*", "/", "(", ")", ":", ",")

// Shows the selected tool screen, with a busy overlay, an error dialog and a notice
// that hides itself after a short delay.
@Composable
fun ToolsScreen(vm: ToolsViewModel) {
    // The switch matches plain strings. Any value other than the four listed, including "home",
    // falls back to ToolsHome.
    val t = Momentum.tokens
    Box(Modifier.fillMaxSize().background(t.bg)) {
        when (vm.screen) {
            "doc" -> DocEditor(vm)
            "sheet" -> SheetEditor(vm)
            "pdf" -> PdfViewer(vm)
            "web" -> StudentToolsWeb(vm)
            else -> ToolsHome(vm)
        }
        // While the view model reports busy, a translucent copy of the background covers the whole
        // screen, with a spinner centred in the selected colour.
        if (vm.busy) {
            Box(
                Modifier.fillMaxSize().background(t.bg.copy(alpha = 0.35f))
                    .clickable(enabled = false) {}, Alignment.Center,
            ) { CircularProgressIndicator(color = t.selected) }
        }
        // Both the button and an outside dismissal clear vm.error. That removes the dialog on the
        // next composition, because it exists only while error is non-null.
        vm.error?.let { msg ->
            AlertDialog(
                onDismissRequest = { vm.error = null },
                confirmButton = {
                    TextButton(onClick = { vm.error = null }) {
                        // The button label is literal here, unlike the tr-wrapped labels elsewhere
                        // in the file.
                        Text("Dismiss", color = t.selected)
                    }
                },
                title = { Text("Something went wrong") },
                text = { Text(msg) },
                containerColor = t.surface,
            )
        }
        // The effect is keyed on the message text, so a new notice restarts the 2.5 second timer.
        // Setting the same text again while it is shown does not restart the timer.
        vm.notice?.let { msg ->
            LaunchedEffect(msg) { delay(2500); vm.notice = null }
            // The notice is padded by the safe-drawing insets and the keyboard so it stays above
            // both, pinned to the bottom centre with 24 dp to spare.
            Box(
                Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding()
                    .padding(bottom = 24.dp),
                Alignment.BottomCenter,
            ) {
                Surface(
                    shape = RoundedCornerShape(20.dp), color = t.raised, shadowElevation = 6.dp,
                ) {
                    Row(
                        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.CheckCircle, null, tint = t.success, modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(msg, color = t.text, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}

/**
 * Top bar shared by every tools screen: a back button, a bold one-line title that ellipsizes, and
 * trailing actions supplied by the caller. backLabel is passed through tr before it becomes the
 * back icon's description.
 */
@Composable
fun ToolsBar(
    title: String,
    back: () -> Unit,
    backLabel: String,
    onTitle: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
) {
    val tokens = Momentum.tokens
    Row(
        Modifier.fillMaxWidth().heightIn(min = Geometry.headerMin).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = back, modifier = Modifier.size(Geometry.touch)) {
            RoleIcon("back", tr(backLabel), tint = tokens.text)
        }
        // The title doubles as a rename control when a handler is given.
        Text(
            title,
            Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                .then(
                    if (onTitle != null) Modifier.clickable(onClickLabel = tr("Rename"), role = Role.Button, onClick = onTitle)
                    else Modifier
                )
                .padding(horizontal = 4.dp, vertical = 6.dp)
                .semantics { heading() },
            color = tokens.text,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
        )
        // Caller actions come after the title. The title takes all remaining width through
        // weight(1f), so the actions stay at the bar's end edge.
        actions()
    }
}

/**
 * Square toggle button for the document toolbar. When on, it gets a tinted background, the
 * selected tint and a small dot under the icon, and its semantics report selected so accessibility
 * services announce the state.
 */
@Composable
private fun BarIcon(
    vector: ImageVector,
    label: String,
    on: Boolean = false,
    enabled: Boolean = true,
    click: () -> Unit,
) {
    val tokens = Momentum.tokens
    val modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
        .background(if (on) tokens.selected.copy(alpha = 0.18f) else Color.Transparent)
        .semantics { selected = on }
    IconButton(onClick = click, modifier = modifier, enabled = enabled) {
        Box(contentAlignment = Alignment.Center) {
            // The tint checks disabled first, so a disabled button never shows the selected
            // colour, even with on set.
            Icon(vector, tr(label), tint = when { !enabled -> tokens.muted.copy(alpha = 0.4f); on -> tokens.selected; else -> tokens.text }, modifier = Modifier.size(22.dp))
            // The indicator dot is drawn only when on, 4 dp above the bottom edge of the icon box.
            if (on) Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp).size(4.dp).clip(CircleShape).background(tokens.selected))
        }
    }
}

/**
 * User-facing name of each file kind, which FileRow passes through tr. The three picture kinds
 * share one label. The when has no else, so every Kind needs a branch here and in kindIcon.
 */
private fun kindLabel(k: Kind): String = when (k) {
    Kind.Doc -> "Word document"
    Kind.Sheet -> "Excel spreadsheet"
    Kind.Csv -> "CSV spreadsheet"
    Kind.Pdf -> "PDF"
    Kind.Png, Kind.Jpg, Kind.Webp -> "Picture"
    Kind.Zip -> "ZIP of files"
    Kind.Json -> "Student tools backup"
    Kind.Md -> "Notes (Markdown)"
}

/**
 * Icon for each file kind. It follows kindLabel's grouping, except that Sheet and Csv share the
 * grid icon while having separate labels.
 */
private fun kindIcon(k: Kind): ImageVector = when (k) {
    Kind.Doc -> Icons.Outlined.Description
    Kind.Sheet, Kind.Csv -> Icons.Outlined.GridOn
    Kind.Pdf -> Icons.Outlined.PictureAsPdf
    Kind.Png, Kind.Jpg, Kind.Webp -> Icons.Outlined.Image
    Kind.Zip -> Icons.Outlined.FolderZip
    Kind.Json -> Icons.Outlined.Backup
    Kind.Md -> Icons.AutoMirrored.Outlined.Notes
}

/**
 * Formats a byte count for the file row's detail line by delegating to ChatFiles.size.
 */
private fun sizeLabel(n: Long): String = ChatFiles.size(n)

/**
 * Dialog used to rename a document or a spreadsheet. onDone gets the typed text on confirm or
 * keyboard Done, and null on Cancel or an outside dismissal. Callers close the dialog themselves
 * in that callback.
 */
@Composable
private fun RenameDialog(
    current: String,
    onDone: (String?) -> Unit,
) {
    val t = Momentum.tokens
    // The text starts fully selected, range 0 to length, so typing replaces the old name; for
    // example, "Notes" opens with 0..5 selected.
    var value by remember { mutableStateOf(TextFieldValue(current, TextRange(0, current.length))) }
    val focus = remember { FocusRequester() }
    // Focus is requested once, after the first composition, so the field is ready for typing as
    // soon as the dialog shows.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Edits are cut to 80 characters with take(80). The Rename button is enabled only while
    // ToolsViewModel.clean returns non-null for the current text; keyboard Done passes the text
    // straight to onDone.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = {
            TextButton(
                onClick = { onDone(value.text) },
                enabled = ToolsViewModel.clean(value.text) != null,
            ) { Text(tr("Rename"), color = t.selected) }
        },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text(tr("Cancel"), color = t.muted) } },
        title = { Text(tr("Rename file")) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it.copy(text = it.text.take(80)) },
                singleLine = true,
                label = { Text(tr("Name")) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDone(value.text) }),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = t.selected),
                modifier = Modifier.focusRequester(focus),
            )
        },
        containerColor = t.surface,
    )
}

/** The tools home: the tool sections plus the list of recent files. */
@Composable
private fun ToolsHome(model: ToolsViewModel) {
    // Back on the home screen calls model.close(). The lambda is remembered per model, so
    // BackHandler gets the same callback across recompositions.
    val tokens = Momentum.tokens
    val onBack = remember(model) { { model.close() } }
    BackHandler(onBack = onBack)
    // Keyed on Unit, so the file list is reloaded each time the home screen enters composition,
    // for example on return from an editor.
    LaunchedEffect(Unit) { model.refresh() }

    // Share and save-a-copy handlers shared by every file row; rememberFileActions builds them.
    val actions = rememberFileActions(model)

    // Two document pickers; both import whatever file is picked.
    val any = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importUri(uri)
    }
    // Second launcher with the same handling. toolsHomeActions passes it as openPda, and the PDF
    // tile launches it.
    val drive = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importUri(uri)
    }
    // The file awaiting delete confirmation. A non-null value shows the delete dialog after the
    // list.
    val dialog = remember { mutableStateOf<File?>(null) }
    // File preview model from a composition local. When it is null, preview-only files open
    // through the view model instead.
    val previews = LocalFilePreview.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The bar's back arrow and the system back both call model.close().
        ToolsBar(title = tr("Tools"), back = { model.close() }, backLabel = "Back")

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Geometry.gutter, end = Geometry.gutter, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each fixed section has a string key. Recent files are keyed by path, so their keys
            // do not collide with these.
            item(key = "intro") { toolsHomeIntro(tokens) }
            item(key = "new") { toolsHomeActions(model, any, drive) }
            // The library section is shown only when the library web is available.
            if (LibraryWeb.available) {
                item(key = "library") { toolsLibraryItem() }
            }
            item(key = "student") { studentToolsSection(tokens, model) }
            item(key = "recent") { recentFilesHeader(tokens) }

            // An empty list shows a hint row in place of file rows.
            if (model.files.isEmpty()) item(key = "none") { emptyRecentFiles(tokens) }

            // Rows are keyed by file path through fileKey. A row keeps its item state across
            // refreshes, and LazyColumn needs each path to appear only once.
            val files = model.files
            items(
                count = files.size,
                key = { fileKey(files[it]) },
            ) { toolsFileItem(it, files, previews, model, actions, dialog) }
        }
    }

    // Confirm deletes the file through the model and then clears the pending file. Cancel and
    // outside taps only clear it.
    dialog.value?.let { opened ->
        AlertDialog(
            onDismissRequest = { dialog.dismissDelete() },
            confirmButton = { deleteConfirmButton(tokens, model, opened, dialog) },
            dismissButton = { CancelButton(dialog, tokens) },
            title = { deleteDialogText(opened) },
            text = { toolsDialogText() },
            containerColor = tokens.surface,
        )
    }
}

/**
 * Intro text at the top of the home list.
 */
@Composable fun toolsHomeIntro(tk: MomentumTokens) {
    Text(tr("Write documents, work out marks in spreadsheets and read PDFs. Works without internet; your files stay on this phone."),
        color = tk.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 8.dp))
}

/**
 * Four tiles in two rows: new document, new spreadsheet, and two pickers. launch throws
 * ActivityNotFoundException when no app handles OpenDocument, so each call is wrapped and the
 * failure becomes the view model's error dialog.
 */
@Composable fun toolsHomeActions(m: ToolsViewModel, openPicker: ManagedActivityResultLauncher<Array<String>, Uri?>, openPda: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile(Icons.Outlined.Description, "New document", "Word (.docx)", Modifier.weight(1f)) { m.newDoc() }
            Tile(Icons.Outlined.GridOn, "New spreadsheet", "Excel (.xlsx)", Modifier.weight(1f)) { m.newSheet() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // OPEN_TYPES also lists application/octet-stream and application/zip, so files
            // reported under those types can be chosen too. importUri handles whatever comes back.
            Tile(Icons.Outlined.FolderOpen, "Open a file", ".docx .xlsx .csv .txt", Modifier.weight(1f)) {
                try {
                    openPicker.launch(OPEN_TYPES)
                } catch (e: ActivityNotFoundException) {
                    m.error = tr("This phone has no file picker.")
                }
            }
            // The PDF tile limits the picker to application/pdf; its result goes through the same
            // importUri.
            Tile(Icons.Outlined.PictureAsPdf, "Open a PDF", "Read, zoom, share", Modifier.weight(1f)) {
                try {
                    openPda.launch(arrayOf("application/pdf"))
                } catch (e: ActivityNotFoundException) {
                    m.error = tr("This phone has no file picker.")
                }
            }
        }
    }
}

/**
 * Heading, blurb, and the student tool cards in rows of two. Each card opens its route in the web
 * tool screen through openWeb.
 */
@Composable
internal fun LazyItemScope.studentToolsSection(
    tokens: MomentumTokens,
    model: ToolsViewModel,
) {
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("Student tools"), Modifier.semantics { heading() }, color = tokens.text, style = MaterialTheme.typography.titleMedium)
        Text(
            tr("Free, with no ads and no sign-in. Everything runs on this phone."),
            color = tokens.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Two tiles per row; a lone last tile keeps half the width.
        StudentTools.CARDS.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each card takes an equal share of the row width through weight(1f).
                row.forEach { tool ->
                    Tile(studentIcon(tool.route), tool.title, tool.subtitle, Modifier.weight(1f)) { model.openWeb(tool.route) }
                }
                // For example, five cards give rows of 2, 2 and 1, and only the last row gets the
                // spacer.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Section heading above the recent file rows, marked as a heading for accessibility.
 */
@Composable
internal fun LazyItemScope.recentFilesHeader(tokens: MomentumTokens) {
    Text(
        tr("Recent files"),
        Modifier.padding(top = 16.dp, bottom = 2.dp).semantics { heading() },
        color = tokens.text,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Hint shown in place of rows when the recent file list is empty.
 */
@Composable
internal fun LazyItemScope.emptyRecentFiles(tokens: MomentumTokens) {
    Text(tr("Files you make or open show here."), color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Name of a ToolFile, with its extension, read from the wrapped File.
 */
private fun ToolsViewModel.ToolFile.fileName(): String = file.name

/**
 * The delete dialog is shown while the state holds a file, so setting it to null closes the
 * dialog.
 */
private fun MutableState<File?>.dismissDelete() { value = null }

@Composable
private fun deleteDialogText(file: File) {
    Text(tr("Delete {0}?", file.name))
}

/**
 * Confirm deletes first, then clears the pending file, which removes the dialog.
 */
@Composable
private fun deleteConfirmButton(
    tokens: MomentumTokens,
    model: ToolsViewModel,
    file: File,
    selectedFile: MutableState<File?>,
) {
    TextButton(
        onClick = {
            model.delete(file)
            selectedFile.dismissDelete()
        },
    ) { DeleteLabel(tokens) }
}

/**
 * Delete label in the error colour, marking the action as destructive.
 */
@Composable
private fun DeleteLabel(
    tokens: MomentumTokens,
) = Text(tr("Delete"), color = tokens.error)

@Composable
private fun CancelButton(selectedFile: MutableState<File?>, tokens: MomentumTokens) {
    // Cancelling clears the selected file.
    TextButton(onClick = { selectedFile.value = null }) {
        Text(tr("Cancel"), color = tokens.text)
    }
}

// Picks the icon for a student tool route; unknown routes get the timer icon.
private fun studentIcon(route: String) =
    when (route) {
        "scan" -> Icons.Outlined.DocumentScanner
        "image" -> Icons.Outlined.Image
        "pdf" -> Icons.Outlined.PictureAsPdf
        "calc" -> Icons.Outlined.Calculate
        "qr" -> Icons.Outlined.QrCode2
        else -> Icons.Outlined.Timer
    }

/**
 * Rounded tappable card used for the home actions, the library and the student tools: an icon, a
 * title of up to two lines and a one-line subtitle. Both texts go through tr, and the card is at
 * least 96 dp tall.
 */
@Composable
private fun Tile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier,
    click: () -> Unit,
) {
    val tokens = Momentum.tokens
    val shape = RoundedCornerShape(18.dp)
    // Surface with onClick makes the whole card the tap target.
    Surface(
        onClick = click,
        modifier = modifier.heightIn(min = 96.dp),
        shape = shape,
        color = tokens.surface,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(icon, null, tint = tokens.selected, modifier = Modifier.size(26.dp))
            Text(
                tr(title),
                style = MaterialTheme.typography.titleSmall,
                color = tokens.text,
                maxLines = 2,
            )
            Text(
                tr(subtitle),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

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
    var menuOpen by remember { mutableStateOf(false) }
    // The date text is recomputed only when the modified time changes. It uses the default
    // locale's medium date and short time styles.
    val dateText = remember(file.modified) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(file.modified))
    }
    // The whole row opens the file. End padding is 0, so the overflow button reaches the row's
    // edge.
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
        Icon(kindIcon(file.kind), contentDescription = null, tint = tokens.selected, modifier = Modifier.size(24.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // The name is shown without its extension, because the detail line below already gives
            // the kind.
            Text(file.file.nameWithoutExtension, style = MaterialTheme.typography.bodyLarge, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The detail line joins the translated kind label, the date and the size with middle
            // dots.
            Text(
                "${tr(kindLabel(file.kind))} \u00b7 $dateText \u00b7 ${sizeLabel(file.size)}",
                style = MaterialTheme.typography.bodySmall, color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Box {
            // The menu button's description includes the full file name, so a screen reader can
            // tell the rows apart.
            IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(Geometry.touch)) {
                RoleIcon("more", tr("More for {0}", file.file.name), tint = tokens.muted)
            }
            // Each menu item closes the menu first, then calls its handler.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Text(tr("Edit"), color = tokens.text) }, onClick = { menuOpen = false; onEdit() })
                DropdownMenuItem(text = { Text(tr("Share"), color = tokens.text) }, onClick = { menuOpen = false; onShare() })
                DropdownMenuItem(text = { Text(tr("Save a copy"), color = tokens.text) }, onClick = { menuOpen = false; onSaveCopy() })
                DropdownMenuItem(text = { Text(tr("Delete"), color = tokens.text) }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}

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
  // Open with is hidden for PDFs and for kinds flagged previewOnly. Share, Rename and Delete are
  // always shown.
  if (file.kind != ToolsViewModel.Kind.Pdf && !file.kind.previewOnly) {
    DropdownMenuItem(
      text = { Text(tr("Open with")) },
      onClick = {
        expanded.value = false
        onOpen()
      },
      leadingIcon = { RoleIcon("open_new", null) },
    )
  }
  DropdownMenuItem(
    text = { Text(tr("Share")) },
    onClick = {
      expanded.value = false
      onShare()
    },
    leadingIcon = { RoleIcon("mail", null) },
  )
  DropdownMenuItem(
    text = { Text(tr("Rename")) },
    onClick = {
      expanded.value = false
      onRename()
    },
    leadingIcon = { RoleIcon("edit", null) },
  )
  // Delete is the only item drawn in the error colour, for both text and icon.
  DropdownMenuItem(
    text = { Text(tr("Delete"), color = tokens.error) },
    onClick = {
      expanded.value = false
      onDelete()
    },
    leadingIcon = { RoleIcon("close", null, tint = tokens.error, size = 20.dp) },
  )
}

/** Document editor screen: a toolbar, a formatting row and the web-based editor,
 *  plus its rename and unsaved-changes dialogs. */
@Composable
private fun DocEditor(model: ToolsViewModel) {
    // Document editor state: the WebView handle, readiness, formatting state, and the flags for
    // the dialogs and menu all live in remembered MutableStates. The non-composable handlers below
    // receive these holders and read or write them.
    val t = Momentum.tokens
    val context = LocalContext.current
    val actions = rememberFileActions(model)
    // The live WebView, set at the end of createDocWebView and cleared by disposeDocWebView.
    // docEditorJs and docEditorFlush skip the page while it is null.
    val web = remember { mutableStateOf<WebView?>(null) }
    // Set true when the page posts a "ready" message. The theme and load effects, and
    // docEditorFlush, do nothing with the page until then.
    val ready = remember { mutableStateOf(false) }
    // The caret's formatting as last reported by the page; it decides which toolbar buttons and
    // chips show as on.
    val editor = remember { mutableStateOf(EdState()) }
    val renaming = remember { mutableStateOf(false) }
    // Shows the unsaved-changes dialog after a back press on a dirty document.
    val leaving = remember { mutableStateOf(false) }
    // Set by the Download menu item. The LaunchedEffect below reacts to it and resets it.
    val pending = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    // Checked once per composition of the editor. Without the web message listener feature, an
    // update hint replaces the editor, because the bridge in createDocWebView needs it.
    val supported = remember { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) }

    // Intercept back presses while the editor is open.
    BackHandler { docEditorBack(model, leaving, web, ready) }

    // imePadding keeps the editor above the keyboard, on top of the safe-drawing insets.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A bullet after the name marks a document with unsaved changes.
        val status = model.docName + if (model.docDirty) " •" else ""
        // The bar's back button pulls the page content into the model before deciding whether to
        // show the unsaved dialog. Tapping the title opens RenameDialog.
        ToolsBar(status, { docEditorLeave(model, leaving, web, ready) }, "Back to Tools",
            { renaming.value = true }) {
            // The bar's trailing actions are Save plus an overflow menu.
            DocEditorHeaderActions(model, web, ready, t, menu, actions, pending)
        }
        // Formatting row on the surface colour; toolsRow adds its items into this LazyRow's scope.
        LazyRow(
            Modifier.fillMaxWidth().background(t.surface),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { toolsRow(editor, web, t, this) }
        HorizontalDivider(thickness = 1.dp, color = t.border.copy(alpha = 0.2f))

        if (!supported) {
            Text(
                tr("Update Android System WebView to write documents here."),
                color = t.muted,
                modifier = Modifier.padding(16.dp),
            )
        } else {
            // The factory builds the view once and stores it in web. onRelease clears the shared
            // state only if it still points at this view, then destroys it.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { createDocWebView(t, it, web, ready, editor, model) },
                onRelease = { disposeDocWebView(web, ready, it) },
            )
        }
    }

    // The placeholder and document label are resolved with tr here and handed to the page inside
    // the theme object.
    val placeholder = tr("Start writing…")
    // ready.value is read during composition so its change can serve as an effect key.
    val isReady = ready.value
    // Push the Momentum palette into the editor once it is ready and
    // whenever dark mode changes.
    val themeKey = t.isDark
    // Runs when readiness or dark mode changes. The guard skips the first run, made before the
    // page is ready.
    LaunchedEffect(isReady, themeKey) {
        if (!ready.value) return@LaunchedEffect
        // hex drops the alpha byte: an opaque colour 0xFF1A2B3C is masked to 0x1A2B3C and printed
        // as "#1A2B3C".
        fun hex(c: Color) = String.format("#%06X", c.toArgb() and 0xFFFFFF)
        val theme = JSONObject()
            .put("bg", hex(t.bg)).put("text", hex(t.text)).put("muted", hex(t.muted))
            .put("sel", hex(t.selected)).put("dark", t.isDark)
            .put("placeholder", placeholder).put("label", tr("Document"))
        // JSONObject's string form is a valid JavaScript object literal, so the script reads
        // Ed.theme({...}).
        docEditorJs(web, "Ed.theme($theme)")
    }

    // Push the document into the editor when it is ready or a new load is
    // requested, keeping the dirty flag it had before the injected change.
    val isReady2 = ready.value
    // Any change of model.docLoad re-runs the load effect. Readiness is the other key, so a
    // document set before the page was ready is pushed once it is.
    val loadKey = model.docLoad
    LaunchedEffect(isReady2, loadKey) {
        if (!ready.value) return@LaunchedEffect
        // The dirty flag is read before the script is queued and written back right after
        // evaluateJavascript returns.
        val wasDirty = model.docDirty
        // JSONObject.quote wraps the HTML in double quotes and escapes quotes, backslashes and
        // control characters, so it can be embedded as a JavaScript string argument.
        docEditorJs(web, "Ed.load(${JSONObject.quote(model.doc.toHtml())})")
        model.docDirty = wasDirty
    }

    // "Download" asks for a copy: the editor is flushed and saved, then the copy is offered.
    LaunchedEffect(pending.value) {
        // The effect is keyed on the flag. Setting it true runs this body, and resetting it to
        // false re-runs the effect, which then returns at this check.
        if (!isPendingSave(pending)) return@LaunchedEffect
        setPendingSave(pending, false)
        // Order: pull the page content into the model, save the document, then offer saveCopy for
        // the saved file. If docFile is still null after the save, nothing is offered.
        docEditorFlush(web, ready, model) { model.saveDoc { model.docFile?.let { actions.saveCopy(it) } } }
    }

    // Renaming closes the dialog first; a non-null result goes to renameDoc.
    if (renaming.value) {
        RenameDialog(model.docName) { name -> renameDocResult(renaming, model, name) }
    }
    // The unsaved dialog offers save and close, discard, or keep editing; each choice hides it.
    if (leaving.value) {
        UnsavedDialog(model.docName,
            { docEditorSaveAndClose(model, leaving) },
            { docEditorDiscard(model, leaving) },
            { docEditorDismiss(leaving) },
        )
    }
}

/**
 * Small accessors around the state holders, used by the non-composable handlers that follow.
 */
private fun editorView(webView: MutableState<android.webkit.WebView?>): android.webkit.WebView? = webView.value

private fun isEditorLoaded(loaded: MutableState<Boolean>): Boolean = loaded.value

private fun setEditorLoaded(loaded: MutableState<Boolean>, value: Boolean) { loaded.value = value }

private fun editorState(edState: MutableState<EdState>): EdState = edState.value

/**
 * The Download flag's getter and setter; only the pending-save effect and the Download menu item
 * use them.
 */
private fun isPendingSave(pendingSave: MutableState<Boolean>): Boolean = pendingSave.value

private fun setPendingSave(pendingSave: MutableState<Boolean>, value: Boolean) { pendingSave.value = value }

private fun isLeaveShown(leaveShown: MutableState<Boolean>): Boolean = leaveShown.value

private fun setLeaveShown(leaveShown: MutableState<Boolean>, value: Boolean) { leaveShown.value = value }

private fun isMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) { menuExpanded.value = value }

/** Pull the current editor content back into the model and run [done]: Ed.get() on the
 *  loaded WebView, decode the JSON string result and fold it via docFromEditor. Without a
 *  loaded WebView [done] runs directly; a parse failure or blank content still runs [done]. */
private fun docEditorFlush(webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>, model: ToolsViewModel, done: Function0<Unit>): Unit {
    val view = editorView(webView)
    // The script returns an empty string when window.Ed is not defined yet. The callback receives
    // the result JSON-encoded on the main thread.
    if (view == null || !isEditorLoaded(loaded)) done.invoke()
    else view.evaluateJavascript("window.Ed ? Ed.get() : ''") { result -> docEditorFlushDone(model, done, result) }
}

/** evaluateJavascript callback for Ed.get(): the result is a JSON-encoded String,
 *  decoded by JSONTokener. */
private fun docEditorFlushDone(model: ToolsViewModel, done: Function0<Unit>, result: String?): Unit {
    // A JavaScript string comes back quoted, for example "\"abc\"", and nextValue unquotes it to
    // abc. A null result, "null" or malformed text yields null or a non-String value, and the cast
    // below turns that into null.
    val parsed = try { JSONTokener(result).nextValue() } catch (e: Throwable) { null }
    val content = parsed as? String
    // Blank content leaves the model untouched. The flush passes false for the changed flag,
    // whereas the message bridge passes the page's own changed value.
    if (!content.isNullOrBlank()) model.docFromEditor(content, false)
    // done runs in every case, so the caller's action goes ahead even if nothing could be read.
    done.invoke()
}

/** evaluateJavascript, guarded: a no-op while no WebView is attached. */
private fun docEditorJs(webView: MutableState<android.webkit.WebView?>, script: String): Unit {
    val view = editorView(webView)
    // Scripts are sent without a result callback; only docEditorFlush reads a result back.
    if (view != null) view.evaluateJavascript(script, null)
}

/** Leaving the editor: a dirty document raises the leave guard, otherwise the
 *  screen returns home and the list is refreshed. */
private fun docEditorLeave(model: ToolsViewModel, leaveShown: MutableState<Boolean>, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit = docEditorFlush(webView, loaded, model) { docEditorLeaveDone(model, leaveShown) }

/**
 * Called from the flush callback, after the page's content has been folded into the model.
 */
private fun docEditorLeaveDone(model: ToolsViewModel, leaveShown: MutableState<Boolean>): Unit {
    // A dirty document raises the dialog and stays open. A clean one goes home and reloads the
    // file list.
    if (model.docDirty) setLeaveShown(leaveShown, true) else { model.screen = "home"; model.refresh() }
    return Unit
}

/**
 * The system back press takes the same path as the bar's back button.
 */
private fun docEditorBack(model: ToolsViewModel, leaveShown: MutableState<Boolean>, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit {
    docEditorLeave(model, leaveShown, webView, loaded)
    return Unit
}

/**
 * Only raises the flag; the pending-save LaunchedEffect in DocEditor does the flush, save and
 * copy.
 */
private fun docEditorRequestPendingSave(pendingSave: MutableState<Boolean>): Unit {
    setPendingSave(pendingSave, true)
    return Unit
}

/** Header actions of the document editor: a Save button and the overflow menu. */
@Composable
private fun DocEditorHeaderActions(
    model: ToolsViewModel,
    webView: MutableState<android.webkit.WebView?>,
    loaded: MutableState<Boolean>,
    tokens: MomentumTokens,
    menuExpanded: MutableState<Boolean>,
    actions: FileActions,
    pendingSave: MutableState<Boolean>,
) {
    // Save pulls the page content into the model, then calls saveDoc without a completion action.
    IconButton(onClick = { docEditorSaveClick(model, webView, loaded) }, modifier = Modifier.size(Geometry.touch)) {
        Icon(imageVector = Icons.Outlined.Save, contentDescription = tr("Save"), tint = tokens.text)
    }
    Box {
        IconButton(onClick = { setMenuExpanded(menuExpanded, true) }, modifier = Modifier.size(Geometry.touch)) {
            RoleIcon("more", tr("More"), tint = tokens.text)
        }
        // Every menu item closes the menu before starting its action.
        DropdownMenu(expanded = isMenuExpanded(menuExpanded), onDismissRequest = { setMenuExpanded(menuExpanded, false) }) {
            DropdownMenuItem(
                text = { Text(tr("Export PDF")) },
                onClick = { docEditorExportPdfItem(menuExpanded, model, webView, loaded) },
                leadingIcon = { Icon(Icons.Outlined.PictureAsPdf, contentDescription = null) },
            )
            // Share flushes and saves, then shares docFile from saveDoc's completion callback.
            DropdownMenuItem(
                text = { Text(tr("Share")) },
                onClick = { docEditorSaveMenuItem(menuExpanded, model, actions, webView, loaded) },
                leadingIcon = { Icon(Icons.Outlined.Share, contentDescription = null) },
            )
            // Save as flushes and saves, then offers saveCopy directly. Download reaches the same
            // sequence through the pending-save flag and the effect.
            DropdownMenuItem(
                text = { Text(tr("Save as")) },
                onClick = { docEditorSaveAsItem(menuExpanded, model, actions, webView, loaded) },
                leadingIcon = { Icon(Icons.Outlined.SaveAs, contentDescription = null) },
            )
            DropdownMenuItem(text = { Text(tr("Download")) }, onClick = { docEditorMenuSaveDismiss(menuExpanded, pendingSave) }, leadingIcon = { Icon(Icons.Outlined.Download, contentDescription = null) })
        }
    }
}

/** Save runs docEditorFlush then saveDoc(). */
private fun docEditorSaveClick(model: ToolsViewModel, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit = docEditorFlush(webView, loaded, model) { docEditorSaveDone(model) }

/**
 * Save action run after the flush completes.
 */
private fun docEditorSaveDone(model: ToolsViewModel): Unit { model.saveDoc(); return Unit }

/**
 * Export PDF flushes first, so the export sees the page's latest text. It passes false, where the
 * spreadsheet editor passes true.
 */
private fun docEditorExportPdfItem(menuExpanded: MutableState<Boolean>, model: ToolsViewModel, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit {
    setMenuExpanded(menuExpanded, false)
    docEditorFlush(webView, loaded, model) { model.exportPdf(false) }
    return Unit
}

/**
 * The share menu action: flush, save, then share the saved file.
 */
private fun docEditorSaveMenuItem(menuExpanded: MutableState<Boolean>, model: ToolsViewModel, actions: FileActions, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit {
    setMenuExpanded(menuExpanded, false)
    docEditorFlush(webView, loaded, model) { model.saveDoc { docEditorSaveMenuSaved(model, actions) } }
    return Unit
}

/**
 * Redo, sent to the page like the other editor commands.
 */
private fun docEditorRedo(webView: MutableState<WebView?>) =
    docEditorJs(webView, "Ed.cmd('redo')")

/**
 * Each alignment button is on when EdState.a equals its value, so exactly one shows as on for
 * "left", "center" or "right".
 */
@Composable
private fun LazyItemScope.alignLeftItem(edState: MutableState<EdState>, webView: MutableState<WebView?>) {
    val s = editorState(edState)
    BarIcon(Icons.Outlined.FormatAlignLeft, "Align left", s.a == "left", true) { docEditorJs(webView, "Ed.align('left')") }
}

@Composable
private fun LazyItemScope.alignCenterItem(edState: MutableState<EdState>, webView: MutableState<WebView?>) {
    val s = editorState(edState)
    BarIcon(Icons.Outlined.FormatAlignCenter, "Centre", s.a == "center", true) { docEditorJs(webView, "Ed.align('center')") }
}

@Composable
private fun LazyItemScope.alignRightItem(edState: MutableState<EdState>, webView: MutableState<WebView?>) {
    val s = editorState(edState)
    BarIcon(Icons.Outlined.FormatAlignRight, "Align right", s.a == "right", true) { docEditorJs(webView, "Ed.align('right')") }
}

/** Builds the editor's locked-down web view, serving the bundled editor page, plus a native
 *  message bridge carrying doc, readiness and format state. */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
private fun createDocWebView(
    tokens: MomentumTokens,
    context: Context,
    webView: MutableState<WebView?>,
    docReady: MutableState<Boolean>,
    docEdState: MutableState<EdState>,
    vm: ToolsViewModel,
): WebView = WebView(context).apply {
    // The view fills the space AndroidView gives it.
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    with(settings) {
        // JavaScript is on because the editor page needs it. DOM storage, file and content access,
        // automatic windows, multiple windows and network loads are all off, and the cache is
        // bypassed.
        javaScriptEnabled = true
        domStorageEnabled = false
        allowFileAccess = false // the asset loader serves the bundle
        allowContentAccess = false
        // Mixed content is never loaded; the editor is served only over the https asset origin.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        javaScriptCanOpenWindowsAutomatically = false
        setSupportMultipleWindows(false)
        // Network loads are blocked. The editor's own files still load, because
        // shouldInterceptRequest answers asset URLs before WebView fetches anything.
        blockNetworkLoads = true
        cacheMode = WebSettings.LOAD_NO_CACHE
    }
    // The theme background is painted behind the page while it loads.
    setBackgroundColor(tokens.bg.toArgb())
    val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()

    // Trusted native bridge: package-owned assets only, HTTPS origin-gated. Document text is
    // accepted only after JSON parsing and type validation.
    WebViewCompat.addWebMessageListener(
        this, "ToolsNative", setOf("https://appassets.androidplatform.net")
    ) { _, message, _, isMainFrame, _ ->
        if (!isMainFrame || message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
        // Bad JSON yields null. A null or unknown type matches no branch, so the message is
        // dropped.
        val parsed = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
        when (parsed?.optString("type")) {
            "ready" -> docReady.value = true
            "doc" -> parsed.optJSONObject("doc")?.toString()?.let {
                // The serialized doc object goes to docFromEditor. Only changed == 1 passes true;
                // a missing field reads as 0 and passes false.
                vm.docFromEditor(it, parsed.optInt("changed") == 1)
            }
            "state" -> docEdState.value = EdState(
                b = parsed.optInt("b") == 1,
                i = parsed.optInt("i") == 1,
                u = parsed.optInt("u") == 1,
                k = parsed.optString("k", "p"),
                a = parsed.optString("a", "left")
            )
        }
    }
    // Every request is offered to the asset loader. It returns null for URLs it does not map, and
    // WebView then handles those under the settings above.
    webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            loader.shouldInterceptRequest(request.url)
    }
    // The page loads from the asset origin, which is also the only origin the ToolsNative listener
    // accepts messages from.
    loadUrl("https://appassets.androidplatform.net/assets/tools/editor.html")
    // The view is published only after its settings, bridge and client are in place.
    webView.value = this
}

/**
 * Clears the shared handle and readiness only if they still belong to this view, so a newer view's
 * state is kept. Destroys the view in every case.
 */
private fun disposeDocWebView(
    webView: MutableState<WebView?>,
    docReady: MutableState<Boolean>,
    target: WebView,
) { if (webView.value === target) { webView.value = null; docReady.value = false }; target.destroy() }

/**
 * Closes the dialog, then renames only on a non-null, confirmed name.
 */
private fun renameDocResult(renameOpen: MutableState<Boolean>, vm: ToolsViewModel, name: String?) {
    renameOpen.value = false; if (name != null) vm.renameDoc(name)
}

/**
 * Save and close hides the dialog at once. The screen changes only in saveDoc's completion
 * callback; unlike discard, it does not refresh the list here.
 */
private fun docEditorSaveAndClose(vm: ToolsViewModel, sheetOpen: MutableState<Boolean>) {
    sheetOpen.value = false
    vm.saveDoc { vm.screen = "home" }
}

/**
 * Discard clears the dirty flag without saving, returns home and reloads the list.
 */
private fun docEditorDiscard(vm: ToolsViewModel, sheetOpen: MutableState<Boolean>) {
    sheetOpen.value = false
    vm.docDirty = false; vm.screen = "home"
    vm.refresh()
}

private fun docEditorDismiss(sheetOpen: MutableState<Boolean>) { sheetOpen.value = false }

/** A thin vertical separator between groups of toolbar buttons. */
@Composable
private fun BarDivider() {
    // A 1 dp by 24 dp line in a faded border colour, with 4 dp on each side.
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(24.dp)
            .background(Momentum.tokens.border.copy(alpha = 0.35f))
    )
}

/**
 * Spreadsheet editor: a bar with save and menu, a formula bar for the selected cell, a strip of
 * quick formula tokens, and the grid. The text in edit is a draft; it reaches the sheet only
 * through commitCell, which the save, menu, back, Enter and cell-tap paths call first.
 */
@Composable
private fun SheetEditor(model: ToolsViewModel) {
    val c = Momentum.tokens
    val actions = rememberFileActions(model)
    // Formula-bar text for the selected cell.
    val edit = remember { mutableStateOf(TextFieldValue(model.sheet.raw(model.selRow, model.selCol))) }
    // Tracks the formula bar's focus; tap reads it to choose between inserting a cell reference
    // and moving the selection.
    val focused = remember { mutableStateOf(false) }
    // Shows RenameDialog when true.
    val showRename = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }   // back pressed with unsaved changes
    // Controls the overflow menu in the bar.
    val menuOpen = remember { mutableStateOf(false) }
    // Lets the quick-token strip put focus back on the formula bar after inserting a token.
    val requester = remember { FocusRequester() }
    // sheetVersion is passed to SheetGrid, where it is the remember key for the row and column
    // counts.
    val version = model.sheetVersion
    val sheetFile = model.sheetFile
    // Reload the formula bar when a different spreadsheet opens or the sheet is renamed; the
    // selection is not a key, so it never re-fires while a cell is being edited.
    LaunchedEffect(sheetFile, model.sheetName) {
        edit.value = TextFieldValue(model.sheet.raw(model.selRow, model.selCol))
    }

    // Back commits the draft, then either shows the unsaved dialog or goes home.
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
        // The title shows a bullet while the sheet is dirty. The bar's back button takes the same
        // path as system back, and tapping the title opens rename.
        ToolsBar("${model.sheetName}${if (model.sheetDirty) " •" else ""}", { leave(model, edit, leaving) }, "Back to Tools", {
            openRename(showRename)
        }) {
            // Trailing bar content: Save plus the overflow menu.
            editorBarContent(model, edit, c, menuOpen, actions, showRename)
        }
        // Selected cell name, formula/value bar and clear button.
        Row(
            modifier = Modifier.fillMaxWidth().background(c.surface)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Name of the selected cell, with an accessibility description built by cellSemantics.
            Text(
                CellRef.name(model.selRow, model.selCol),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = c.selected,
                modifier = Modifier.widthIn(min = 52.dp).semantics { cellSemantics(model, this) },
            )
            Box(
                modifier = Modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(10.dp)).background(c.raised).padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is drawn only while the draft is empty, behind the field in the same
                // box.
                if (edit.value.text.isEmpty()) {
                    Text(
                        tr("Type a value or =SUM(A1:A5)"),
                        style = MaterialTheme.typography.bodyLarge,
                        color = c.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The field shows a monospace font while the text starts with "=". Both Next and
                // Done commit the cell and move down one row.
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
            // Clear writes an empty value to the sheet straight away and empties the draft,
            // without going through commitCell.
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
        // A grid tap either edits the formula or moves the selection; tap decides which.
        SheetGrid(model, version) { r, cc -> tap(focused, edit, model, r, cc) }
    }

    // The rename result goes to renameSheet, which closes the dialog and renames on a non-null
    // name.
    if (showRename.value) RenameDialog(model.sheetName, onDone = { renameSheet(showRename, model, it) })
    // The unsaved dialog for the spreadsheet uses the leaveSave, leaveDiscard and dismissLeave
    // handlers.
    if (leaving.value) {
        UnsavedDialog(
            name = model.sheetName,
            onSave = { leaveSave(model, leaving) },
            onDiscard = { leaveDiscard(model, leaving) },
            onKeep = { dismissLeave(leaving) },
        )
    }
}

/**
 * Grid of the sheet: a header row of column letters above a lazily composed list of rows. Both sit
 * in one horizontal scroll, so the header and the cells move together sideways.
 */
@Composable
private fun SheetGrid(model: ToolsViewModel, version: Int, onTap: (Int, Int) -> Unit) {
    val tokens = Momentum.tokens
    val sheet = model.sheet
    // There are always at least 100 rows and 26 columns, with spare room past the used area. For
    // example, usedRows 150 gives 190 rows and usedCols 3 gives 26 columns. Both counts are
    // recomputed only when version changes.
    val rows = remember(version) { maxOf(100, sheet.usedRows + 40) }
    val cols = remember(version) { maxOf(26, sheet.usedCols + 6) }
    val hScroll = rememberScrollState()
    // Content width is every column plus the row-number gutter, so the horizontal scroll covers
    // the whole grid.
    val gridWidth = COL_W * cols + NUM_W
    // LazyColumn composes only the rows near the viewport.
    val listState = rememberLazyListState()

    val borderColor = tokens.border.copy(alpha = 0.22f)

    // Keep the selection visible with the minimum scroll: move the list only
    // when the selected row is not fully on screen. A row ending inside the
    // bottom 120px counts as hidden.
    // Keyed only on the selected row, so scrolling the grid by hand does not pull it back.
    LaunchedEffect(model.selRow) {
        val info = listState.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == model.selRow }
        val fullyVisible = item != null && item.offset >= 0 &&
            item.offset + item.size <= info.viewportEndOffset - 120
        // Nothing scrolls before the list has laid out any items. The target is two rows above the
        // selection, clamped at 0; for example, selected row 10 scrolls to item 8.
        if (info.visibleItemsInfo.isNotEmpty() && !fullyVisible) {
            listState.animateScrollToItem(maxOf(0, model.selRow - 2))
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().horizontalScroll(hScroll),
    ) {
        // The column has a fixed width, wider than the screen, so the Box's horizontal scroll has
        // something to scroll.
        Column(modifier = Modifier.width(gridWidth).fillMaxHeight()) {
            Row(modifier = Modifier.background(tokens.surface), verticalAlignment = Alignment.Top) {
                // Empty corner cell above the row numbers, so the column letters line up with the
                // cells.
                Box(Modifier.size(NUM_W, 28.dp).border(0.5.dp, borderColor))
                // The selected column's letter gets a tinted background and the selected colour.
                for (c in 0 until cols) {
                    Box(
                        modifier = Modifier
                            .size(COL_W, 28.dp)
                            .border(0.5.dp, borderColor)
                            .background(if (c == model.selCol) tokens.selected.copy(alpha = 0.16f) else Color.Transparent),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = CellRef.colName(c), color = if (c == model.selCol) tokens.selected else tokens.muted, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }

            // Bottom padding keeps the last rows reachable.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 120.dp),
            ) {
                // Row items are added by sheetGridContent; the list state is shared with the
                // scroll-to-selection effect above.
                sheetGridContent(
                    rows = rows,
                    model = model,
                    tokens = tokens,
                    borderColor = borderColor,
                    cols = cols,
                    version = version,
                    sheet = sheet,
                    onTap = onTap,
                )
            }
        }
    }
}

// ── Viewer screens ───────────────────────────────────────────────────────────

@Composable
private fun PdfViewer(model: ToolsViewModel) {
    // Without an open PDF, the screen sends itself home from an effect, not during composition,
    // and draws nothing.
    val pdf = model.pdf ?: run {
        LaunchedEffect(Unit) { model.screen = "home" }; return
    }
    // With no file to name, share or copy, nothing is drawn.
    val file = model.pdfFile ?: return
    val t = Momentum.tokens
    val actions = rememberFileActions(model)
    var viewMode by remember { mutableStateOf(false) }      // true = Pages view
    // Back calls leavePdf, remembered per model.
    val onBack = remember(model) { { model.leavePdf() } }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The back label reads "Back" when returnTo names the document or spreadsheet editor, and
        // "Back to Tools" otherwise.
        ToolsBar(
            title = file.nameWithoutExtension,
            back = onBack,
            backLabel = if (model.returnTo == "doc" || model.returnTo == "sheet") "Back" else "Back to Tools",
        ) {
            // Switch to the Pages view
            IconButton(onClick = { viewMode = true }, modifier = Modifier.size(Geometry.touch)) {
                RoleIcon("grid", tr("Pages"), tint = t.text)
            }
            // Share and save-a-copy act on the PDF file itself, through the shared file actions.
            IconButton(onClick = { actions.share(file) }, modifier = Modifier.size(Geometry.touch)) {
                RoleIcon("share", tr("Share"), tint = t.text)
            }
            IconButton(onClick = { actions.saveCopy(file) }, modifier = Modifier.size(Geometry.touch)) {
                RoleIcon("download", tr("Save a copy to phone"), tint = t.text)
            }
        }

        // The mode toggle is owned here; PdfPagesView reports changes through onPagesModeChange.
        PdfPagesView(pdf = pdf, pagesMode = viewMode, onPagesModeChange = { viewMode = it })
    }
}

/**
 * Plain setters and getters on state holders, for handlers that run outside composition.
 */
internal fun pdfViewerToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun renameDialogSetText(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun rememberFileActionsSetFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

internal fun toolsHomeSetFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun docEditorSetWebView(state: MutableState<WebView?>, value: WebView?) {
    state.value = value
}

private fun docEditorSetEdState(state: MutableState<EdState>, value: EdState) {
    state.value = value
}

private fun sheetEditorSetText(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

/**
 * Reads the current value of an Int state.
 */
private fun sheetGridCount(state: State<Int>): Int {
    return state.value
}

// ── Helpers the screens above call ──────────────────────────────────────────

/** Share hands a file to the share sheet; save-a-copy asks where to write it, then copies it. */
@Composable
private fun rememberFileActions(model: ToolsViewModel): FileActions {
    // Context is captured during composition so the share lambda can start activities later.
    val context = LocalContext.current
    // The file waiting for the create-document result. The launcher callback only receives the
    // chosen URI, so the source file is held here between launch and result.
    val pending = remember { mutableStateOf<File?>(null) }
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val f = pending.value
        // The pending file is cleared before writing. A cancelled picker returns a null URI, and
        // then nothing is written.
        rememberFileActionsSetFile(pending, null)
        if (uri != null && f != null) model.writeCopy(f, uri)
    }
    // Remembered per model and launcher, so callers get the same FileActions across
    // recompositions.
    return remember(model, saver) {
        FileActions(
            share = { f ->
                try {
                    // shareIntent builds the intent in the view model. With no app able to take
                    // it, the error dialog explains this.
                    context.startActivity(model.shareIntent(f))
                } catch (e: ActivityNotFoundException) {
                    model.error = tr("No app here can share this file.")
                }
            },
            saveCopy = { f ->
                rememberFileActionsSetFile(pending, f)
                saver.launch(f.name)
            },
        )
    }
}

/** The library tile, opening the library reader. */
@Composable
private fun toolsLibraryItem() {
    // LibraryViewModel comes from the nearest ViewModelStoreOwner; the tile only calls its open().
    val library: LibraryViewModel = viewModel()
    Tile(Icons.AutoMirrored.Outlined.MenuBook, "Library", "Open textbooks for every student \u00b7 shelves by subject", Modifier.fillMaxWidth()) {
        library.open()
    }
}

/**
 * Rows are keyed by the file's path string.
 */
private fun fileKey(file: ToolsViewModel.ToolFile): String = file.file.path

/** One recent file: a tap shows it (preview-only kinds in the file preview), the menu acts on it. */
@Composable
private fun toolsFileItem(
    index: Int,
    files: List<ToolsViewModel.ToolFile>,
    previews: FilePreviewViewModel?,
    model: ToolsViewModel,
    actions: FileActions,
    dialog: MutableState<File?>,
) {
    // The file is looked up by index in the same list the caller counted.
    val f = files[index]
    // Tap opens preview-only kinds in the file preview when one is available, and everything else
    // through openFile. Edit always goes through openFile, and Delete only sets the file awaiting
    // confirmation.
    FileRow(
        f,
        onOpen = {
            if (f.kind.previewOnly && previews != null) previews.open(PreviewSource.Local(f.file, toolsFile = true))
            else model.openFile(f.file)
        },
        onEdit = { model.openFile(f.file) },
        onShare = { actions.share(f.file) },
        onSaveCopy = { actions.saveCopy(f.file) },
        onDelete = { toolsHomeSetFile(dialog, f.file) },
    )
}

@Composable
private fun toolsDialogText() {
    // Body text of the delete confirmation dialog.
    Text(tr("The file is removed from this phone."))
}

/** Asks what to do with unsaved changes: save, discard, or keep editing. */
@Composable
private fun UnsavedDialog(name: String, onSave: () -> Unit, onDiscard: () -> Unit, onKeep: () -> Unit) {
    // An outside dismissal counts as Keep editing. Only Save and Discard lead away from the
    // editor.
    val t = Momentum.tokens
    AlertDialog(
        onDismissRequest = onKeep,
        confirmButton = { TextButton(onClick = onSave) { Text(tr("Save"), color = t.selected) } },
        dismissButton = {
            Row {
                // Discard is drawn in the error colour; Keep editing in plain text colour.
                TextButton(onClick = onDiscard) { Text(tr("Discard"), color = t.error) }
                TextButton(onClick = onKeep) { Text(tr("Keep editing"), color = t.text) }
            }
        },
        title = { Text(tr("Save changes to {0}?", name)) },
        containerColor = t.surface,
    )
}

// Document editor: the formatting row and the menu items without a body above.

private fun toolsRow(edState: MutableState<EdState>, webView: MutableState<WebView?>, tokens: MomentumTokens, scope: LazyListScope) = with(scope) {
    // Bold, italic and underline call Ed.cmd, and show as on from EdState's b, i and u flags.
    item { BarIcon(Icons.Outlined.FormatBold, "Bold", editorState(edState).b) { docEditorJs(webView, "Ed.cmd('bold')") } }
    item { BarIcon(Icons.Outlined.FormatItalic, "Italic", editorState(edState).i) { docEditorJs(webView, "Ed.cmd('italic')") } }
    item { BarIcon(Icons.Outlined.FormatUnderlined, "Underline", editorState(edState).u) { docEditorJs(webView, "Ed.cmd('underline')") } }
    item { BarDivider() }
    // Block chips are keyed by their tags, and the chip whose tag equals EdState.k is selected;
    // for example, k "h2" selects H2.
    items(listOf("p" to "Text", "h1" to "H1", "h2" to "H2", "h3" to "H3"), key = { it.first }) { (tag, label) ->
        FilterChip(
            selected = editorState(edState).k == tag,
            onClick = { docEditorJs(webView, "Ed.block('$tag')") },
            label = { Text(tr(label)) },
            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = tokens.selected.copy(alpha = 0.18f)),
        )
    }
    item { BarDivider() }
    // The list buttons read the same EdState.k as the chips, so at most one of the four chips and
    // two list buttons is on at a time.
    item { BarIcon(Icons.AutoMirrored.Outlined.FormatListBulleted, "Bulleted list", editorState(edState).k == "ul") { docEditorJs(webView, "Ed.list('ul')") } }
    item { BarIcon(Icons.Outlined.FormatListNumbered, "Numbered list", editorState(edState).k == "ol") { docEditorJs(webView, "Ed.list('ol')") } }
    item { BarDivider() }
    // Undo and redo are never shown as on; they only send commands.
    item { BarIcon(Icons.AutoMirrored.Outlined.Undo, "Undo") { docEditorJs(webView, "Ed.cmd('undo')") } }
    item { BarIcon(Icons.AutoMirrored.Outlined.Redo, "Redo") { docEditorRedo(webView) } }
    item { BarDivider() }
    // The alignment buttons close the row, after the last divider.
    item { alignLeftItem(edState, webView) }
    item { alignCenterItem(edState, webView) }
    item { alignRightItem(edState, webView) }
}

/**
 * Save as: close the menu, flush, save, then offer a copy of the saved file.
 */
private fun docEditorSaveAsItem(menuExpanded: MutableState<Boolean>, model: ToolsViewModel, actions: FileActions, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    docEditorFlush(webView, loaded, model) { model.saveDoc { model.docFile?.let { actions.saveCopy(it) } } }
}

/**
 * Download only closes the menu and raises the pending-save flag; the effect in DocEditor does the
 * rest.
 */
private fun docEditorMenuSaveDismiss(menuExpanded: MutableState<Boolean>, pendingSave: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    docEditorRequestPendingSave(pendingSave)
}

/**
 * Shares the saved document when the model has a file for it.
 */
private fun docEditorSaveMenuSaved(model: ToolsViewModel, actions: FileActions) {
    model.docFile?.let { actions.share(it) }
}

// Spreadsheet editor: the formula bar's and grid's handlers.

private fun commitCell(model: ToolsViewModel, edit: MutableState<TextFieldValue>) {
    // Writes only when the draft differs from the stored raw text, so leaving a cell untouched
    // never calls setCell.
    if (edit.value.text != model.sheet.raw(model.selRow, model.selCol)) model.setCell(model.selRow, model.selCol, edit.value.text)
}

/**
 * Commits the draft first, so the dirty check counts it. A dirty sheet raises the dialog; a clean
 * one goes home and reloads the list.
 */
private fun leave(model: ToolsViewModel, edit: MutableState<TextFieldValue>, leaving: MutableState<Boolean>) {
    commitCell(model, edit)
    if (model.sheetDirty) leaving.value = true else { model.screen = "home"; model.refresh() }
}

/**
 * The system back press takes the same path as the bar's back button.
 */
private fun onBack(model: ToolsViewModel, edit: MutableState<TextFieldValue>, leaving: MutableState<Boolean>) = leave(model, edit, leaving)

/**
 * Raises the rename dialog flag.
 */
private fun openRename(showRename: MutableState<Boolean>) { showRename.value = true }

@Composable
private fun editorBarContent(
    model: ToolsViewModel,
    edit: MutableState<TextFieldValue>,
    tokens: MomentumTokens,
    menuOpen: MutableState<Boolean>,
    actions: FileActions,
    showRename: MutableState<Boolean>,
) {
    // Save commits the draft cell first, so the typed value is included.
    IconButton(onClick = { commitCell(model, edit); model.saveSheet() }, modifier = Modifier.size(Geometry.touch)) {
        Icon(imageVector = Icons.Outlined.Save, contentDescription = tr("Save"), tint = tokens.text)
    }
    Box {
        IconButton(onClick = { menuOpen.value = true }, modifier = Modifier.size(Geometry.touch)) {
            RoleIcon("more", tr("More"), tint = tokens.text)
        }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // Each menu action that reads the sheet commits the draft first. Export passes true to
            // exportPdf, where the document editor passes false.
            DropdownMenuItem(text = { Text(tr("Export PDF")) }, onClick = {
                menuOpen.value = false; commitCell(model, edit); model.exportPdf(true)
            })
            // Share and Save a copy both save the sheet, then act on sheetFile from the completion
            // callback.
            DropdownMenuItem(text = { Text(tr("Share")) }, onClick = {
                menuOpen.value = false; commitCell(model, edit); model.saveSheet { model.sheetFile?.let { actions.share(it) } }
            })
            DropdownMenuItem(text = { Text(tr("Save a copy")) }, onClick = {
                menuOpen.value = false; commitCell(model, edit); model.saveSheet { model.sheetFile?.let { actions.saveCopy(it) } }
            })
            // Rename only opens the dialog and does not commit the draft.
            DropdownMenuItem(text = { Text(tr("Rename")) }, onClick = { menuOpen.value = false; openRename(showRename) })
        }
    }
}

/**
 * The description names the selected cell, so a screen reader announces which cell the formula bar
 * edits.
 */
private fun cellSemantics(model: ToolsViewModel, props: SemanticsPropertyReceiver) {
    props.contentDescription = tr("Cell {0}", CellRef.name(model.selRow, model.selCol))
}

/**
 * Fixed description for the formula bar field.
 */
private fun fieldSemantics(props: SemanticsPropertyReceiver) {
    props.contentDescription = tr("Cell value or formula")
}

/**
 * Every edit replaces the draft as is; nothing reaches the sheet until commitCell.
 */
private fun onValueChange(edit: MutableState<TextFieldValue>, value: TextFieldValue) = sheetEditorSetText(edit, value)

/**
 * Mirrors the formula bar's focus into the focused flag.
 */
private fun onFocusChange(focused: MutableState<Boolean>, state: FocusState) { focused.value = state.isFocused }

/** Enter commits the cell and moves down one row. */
private fun onEditorAction(model: ToolsViewModel, edit: MutableState<TextFieldValue>, scope: KeyboardActionScope) {
    // Commit, then move down one row in the same column; for example, row index 2 becomes 3. The
    // bar then loads the new cell's raw text.
    commitCell(model, edit)
    model.selRow += 1
    sheetEditorSetText(edit, TextFieldValue(model.sheet.raw(model.selRow, model.selCol)))
}

private fun clearCell(model: ToolsViewModel, edit: MutableState<TextFieldValue>) {
    // Clears the stored value even when the draft holds unsaved text, and empties the draft to
    // match.
    model.setCell(model.selRow, model.selCol, "")
    sheetEditorSetText(edit, TextFieldValue(""))
}

@Composable
private fun trailingIcon(tokens: MomentumTokens) {
    // Clear button icon, described as "Clear cell" for accessibility.
    RoleIcon("close", tr("Clear cell"), tint = tokens.muted, size = 20.dp)
}

/** The quick formula tokens; each is typed into the formula bar at the cursor. */
private fun gridButtons(tokens: MomentumTokens, edit: MutableState<TextFieldValue>, requester: FocusRequester, scope: LazyListScope) = with(scope) {
    // The token replaces the selection, or is inserted at the caret, and the caret moves to just
    // after it. For example, "=A1" with the caret at 3 and the token "+" gives "=A1+" with the
    // caret at 4.
    items(QUICK) { token ->
        Box(
            Modifier.heightIn(min = 36.dp).clip(RoundedCornerShape(10.dp)).background(tokens.raised)
                .clickable(role = Role.Button) {
                    val v = edit.value
                    val text = v.text.replaceRange(v.selection.min, v.selection.max, token)
                    sheetEditorSetText(edit, TextFieldValue(text, TextRange(v.selection.min + token.length)))
                    // Focus returns to the formula bar, so typing can continue after a token.
                    requester.requestFocus()
                }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) { Text(token, color = tokens.text, fontFamily = FontFamily.Monospace) }
    }
}

/** A tap while a formula is being typed puts the cell's name into it; otherwise it selects the cell. */
private fun tap(focused: MutableState<Boolean>, edit: MutableState<TextFieldValue>, model: ToolsViewModel, row: Int, col: Int) {
    val v = edit.value
    // Inserting a reference needs both focus and a leading "="; for example, after typing "=SUM(",
    // a tap inserts the tapped cell's name at the caret.
    if (focused.value && v.text.startsWith("=")) {
        val ref = CellRef.name(row, col)
        sheetEditorSetText(edit, TextFieldValue(v.text.replaceRange(v.selection.min, v.selection.max, ref), TextRange(v.selection.min + ref.length)))
        return
    }
    // Otherwise the draft is committed to the old cell before the selection moves, then the bar
    // loads the new cell's raw text.
    commitCell(model, edit)
    model.selRow = row
    model.selCol = col
    sheetEditorSetText(edit, TextFieldValue(model.sheet.raw(row, col)))
}

/**
 * Closes the dialog, then renames only on a non-null name.
 */
private fun renameSheet(showRename: MutableState<Boolean>, model: ToolsViewModel, name: String?) {
    showRename.value = false
    if (name != null) model.renameSheet(name)
}

/**
 * Save and leave hides the dialog at once and goes home only in saveSheet's completion callback.
 */
private fun leaveSave(model: ToolsViewModel, leaving: MutableState<Boolean>) {
    leaving.value = false
    model.saveSheet { model.screen = "home" }
}

/**
 * Discard clears the dirty flag without saving, goes home and reloads the list.
 */
private fun leaveDiscard(model: ToolsViewModel, leaving: MutableState<Boolean>) {
    leaving.value = false
    model.sheetDirty = false
    model.screen = "home"
    model.refresh()
}

/**
 * Keep editing only hides the dialog.
 */
private fun dismissLeave(leaving: MutableState<Boolean>) { leaving.value = false }

/** The grid's rows: the row number, then one cell per column showing its value. */
private fun LazyListScope.sheetGridContent(
    rows: Int,
    model: ToolsViewModel,
    tokens: MomentumTokens,
    borderColor: Color,
    cols: Int,
    version: Int,
    sheet: Sheet,
    onTap: (Int, Int) -> Unit,
) {
    // Rows are keyed by index. Each row has a number cell, then one cell per column, each COL_W
    // wide.
    items(rows, key = { it }) { r ->
        Row {
            Box(Modifier.size(NUM_W, ROW_H).border(0.5.dp, borderColor).background(tokens.surface), contentAlignment = Alignment.Center) {
                // Row numbers start at 1 for index 0, and the selected row's number is drawn in
                // the selected colour.
                Text((r + 1).toString(), color = if (r == model.selRow) tokens.selected else tokens.muted, style = MaterialTheme.typography.labelMedium)
            }
            for (c in 0 until cols) {
                // The selected cell gets a 2 dp border in the selected colour; the others get a
                // faint 0.5 dp border.
                val selected = r == model.selRow && c == model.selCol
                Box(
                    Modifier.size(COL_W, ROW_H)
                        .border(if (selected) 2.dp else 0.5.dp, if (selected) tokens.selected else borderColor)
                        .clickable { onTap(r, c) }
                        .padding(horizontal = 6.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Cells show sheet.display, while the formula bar edits sheet.raw. Long values
                    // are clipped at the cell edge.
                    Text(sheet.display(r, c), color = tokens.text, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Clip)
                }
            }
        }
    }
}

/** The PDF's pages one under another, or, in [pagesMode], a grid of thumbnails to jump from. */
@Composable
private fun PdfPagesView(pdf: PdfBook, pagesMode: Boolean, onPagesModeChange: (Boolean) -> Unit) {
    // The list state is shared by both modes, so the thumbnail grid can read which page is first
    // in the reading list.
    val t = Momentum.tokens
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // In pages mode, back returns to the reading list instead of leaving the viewer.
    if (pagesMode) {
        BackHandler { onPagesModeChange(false) }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(104.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The thumbnail whose page is the first visible item in the reading list is marked
            // current. PdfJumpAction receives the page, the mode setter, the scope, the list state
            // and the document.
            items(pdf.pageCount) { page ->
                PdfPageThumbnail(pdf, page, page == list.firstVisibleItemIndex, t, PdfJumpAction(page, onPagesModeChange, scope, list, pdf))
            }
        }
    } else {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The available width in pixels sets the render width of every page.
            val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                items(pdf.pageCount) { page ->
                    val image by produceState<ImageBitmap?>(null, page, widthPx) {
                        loadPdfPage(pdf, page, widthPx, (widthPx / pdf.aspect).roundToInt())
                    }
                    // The box keeps the page's aspect ratio and shows white until the bitmap
                    // arrives, so rows keep their height while loading.
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(pdf.aspect).background(Color.White)
                            .semantics { contentDescription = tr("Page {0}", page + 1) },
                    ) {
                        // FillBounds stretches the bitmap to the box. The rendered size already
                        // matches the box's ratio, so the image is not distorted.
                        image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
                    }
                }
            }
        }
    }
}
