package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
import java.io.File

/**
 * The Delete text is drawn in the error color to mark it as destructive; Cancel uses the normal
 * text color.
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
    // The minimum height of 96dp lets a tile grow for a two-line title instead of clipping it,
    // while keeping tiles in a row at least that tall.
    Surface(
        onClick = click,
        modifier = modifier.heightIn(min = 96.dp),
        shape = shape,
        color = tokens.surface,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The icon has no content description, so screen readers skip it and announce only the
            // title and subtitle text.
            Icon(icon, null, tint = tokens.selected, modifier = Modifier.size(26.dp))
            // Title and subtitle are translated here, so callers pass untranslated text.
            Text(
                tr(title),
                style = MaterialTheme.typography.titleSmall,
                color = tokens.text,
                maxLines = 2,
            )
            // The subtitle is kept to one line and ends in an ellipsis when too long; the title
            // above may wrap to two lines.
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
