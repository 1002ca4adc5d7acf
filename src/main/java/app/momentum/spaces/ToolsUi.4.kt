/*
 * Draws one toggle icon for a bottom row of tool controls: an IconButton that passes taps to the
 * caller, reports its on/off state to accessibility services, and picks the icon's tint from the
 * Momentum theme tokens.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import app.momentum.account.ChatFiles
import app.momentum.design.Momentum
import app.momentum.design.tr
import app.momentum.spaces.ToolsViewModel.Kind

/** Bottom-row toggle icon: muted when off, highlighted when [highlight] is set. */
@Composable
private fun BarIcon(
    on: Boolean,
    highlight: Boolean,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector,
) {
    // Theme tokens are read once here and serve all three tint choices below.
    val t = Momentum.tokens
    // The caller's modifier comes first, then semantics adds an On or Off state description, so
    // screen readers announce the toggle state along with the translated content description.
    IconButton(
        onClick = onClick,
        modifier = modifier.semantics { stateDescription = if (on) "On" else "Off" },
    ) {
        // The icon is fixed at 22dp whatever size the caller's modifier gives the button, and the
        // description goes through tr before use.
        Icon(
            imageVector = icon,
            contentDescription = tr(description),
            modifier = Modifier.size(22.dp),
            tint = when {
                // The off check comes first, so off wins over highlight: on=false with
                // highlight=true still gives the half-transparent muted tint.
                !on -> t.muted.copy(alpha = 0.5f)
                // Highlight chooses the selected colour only once on is true; otherwise the plain
                // text colour is used.
                highlight -> t.selected
                else -> t.text
            },
        )
    }
}
