package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import kotlinx.coroutines.delay

// Shows the selected tool screen, with a busy overlay, an error dialog and a notice
// that hides itself after a short delay.
@Composable
fun ToolsScreen(vm: ToolsViewModel) {
    val t = Momentum.tokens
    Box(Modifier.fillMaxSize().background(t.bg)) {
        // Any unrecognised screen value falls back to the tools home.
        when (vm.screen) {
            "doc" -> DocEditor(vm)
            "sheet" -> SheetEditor(vm)
            "pdf" -> PdfViewer(vm)
            "web" -> StudentToolsWeb(vm)
            else -> ToolsHome(vm)
        }
        // Declared after the tool screen, so the dimmed layer and spinner draw over it.
        if (vm.busy) {
            Box(
                Modifier.fillMaxSize().background(t.bg.copy(alpha = 0.35f))
                    .clickable(enabled = false) {}, Alignment.Center,
            ) { CircularProgressIndicator(color = t.selected) }
        }
        // Both the button and an outside dismiss clear the error, so the dialog does not reappear.
        vm.error?.let { msg ->
            AlertDialog(
                onDismissRequest = vm::clearError,
                confirmButton = {
                    TextButton(onClick = vm::clearError) {
                        Text("Dismiss", color = t.selected)
                    }
                },
                title = { Text("Something went wrong") },
                text = { Text(msg) },
                containerColor = t.surface,
            )
        }
        // Drawn last in the Box, so the notice sits above the tool screen and the busy overlay.
        vm.notice?.let { msg ->
            LaunchedEffect(msg) { delay(2500); vm.notice = null }
            // Safe-drawing and IME padding keep the notice above the system bars and the on-screen
            // keyboard.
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
                        // No content description, because the text beside it carries the message.
                        Icon(
                            Icons.Rounded.CheckCircle, null, tint = t.success, modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(msg, color = t.textPrimary, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}
