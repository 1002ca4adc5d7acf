package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

// ── Viewer screens ───────────────────────────────────────────────────────────

@Composable
private fun PdfViewer(model: ToolsViewModel) {
    // With no open PDF, go home from a LaunchedEffect rather than during composition, and return
    // so nothing is drawn this frame.
    val pdf = model.pdf ?: run {
        LaunchedEffect(Unit) { model.setScreen("home") }; return
    }
    // A PDF without a file draws nothing and, unlike the case above, stays on this screen.
    val file = model.pdfFile ?: return
    val t = Momentum.tokens
    val actions = rememberFileActions(model)
    var viewMode by remember { mutableStateOf(false) }      // true = Pages view
    // Remembered per model so the system back gesture and the bar's back button share one
    // callback.
    val onBack = remember(model) { { model.leavePdf() } }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        ToolsBar(
            title = file.nameWithoutExtension,
            onBack = onBack,
            backLabel = if (model.returnTo == "doc" || model.returnTo == "sheet") "Back" else "Back to Tools",
        ) {
            // Switch to the Pages view
            IconButton(onClick = { viewMode = true }, modifier = Modifier.size(Geometry.touch)) {
                RoleIcon("grid", tr("Pages"), tint = t.text)
            }
            IconButton(onClick = { actions.share(file) }, modifier = Modifier.size(Geometry.touch)) {
                RoleIcon("share", tr("Share"), tint = t.text)
            }
            IconButton(onClick = { actions.saveCopy(file) }, modifier = Modifier.size(Geometry.touch)) {
                RoleIcon("download", tr("Save a copy to phone"), tint = t.text)
            }
        }

        // The Pages flag lives here because the bar's grid button sets it, while the view can
        // clear it.
        PdfPagesView(pdf = pdf, pagesMode = viewMode, onPagesModeChange = { viewMode = it })
    }
}
