package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.io.File

/** The tools home: the tool sections plus the list of recent files. */
@Composable
private fun ToolsHome(model: ToolsViewModel) {
    val tokens = Momentum.tokens
    // Remembered per model so the back callback keeps one identity across recompositions.
    val onBack = remember(model) { { model.close() } }
    BackHandler(onBack = onBack)
    // Keyed on Unit, so the refresh runs once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { model.refresh() }

    val actions = rememberFileActions(model)

    // Two document pickers; both import whatever file is picked.
    val any = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importUri(uri)
    }
    val drive = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importUri(uri)
    }
    // Null means no dialog; setting a file opens the dialog below, and dismissing resets it to
    // null.
    val dialog = remember { mutableStateOf<File?>(null) }
    val previews = LocalFilePreview.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        ToolsBar(title = tr("Tools"), onBack = { model.close() }, backLabel = "Back")

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Geometry.gutter, end = Geometry.gutter, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "intro") { introItem(tokens) }
            item(key = "new") { newItem(model, any, drive) }
            // The library section is shown only when the library web is available.
            if (LibraryWeb.available) {
                item(key = "library") { toolsLibraryItem() }
            }
            item(key = "student") { studentItem(tokens, model) }
            item(key = "recent") { recentItem(tokens) }

            // The empty-state row appears only when there are no files, so it never sits beside
            // file rows.
            if (model.files.isEmpty()) item(key = "none") { noneItem(tokens) }

            // Read once so the item count and the key lambda index the same list.
            val files = model.files
            items(
                count = files.size,
                key = { fileKey(files[it]) },
            ) { toolsFileItem(it, files, previews, model, actions, dialog) }
        }
    }

    dialog.value?.let { opened ->
        AlertDialog(
            onDismissRequest = { clearFile(dialog) },
            confirmButton = { fileDialogConfirm(model, opened, dialog, tokens) },
            dismissButton = { fileDialogDismiss(dialog, tokens) },
            title = { fileDialogTitle(opened) },
            text = { toolsDialogText() },
            containerColor = tokens.surface,
        )
    }
}
