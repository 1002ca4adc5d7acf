package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

@Composable
fun ToolsBar(
    title: String,
    back: () -> Unit,
    backLabel: String,
    onTitle: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
) {
    val tokens = Momentum.tokens
    // The height is only a minimum, so a larger text scale can make the bar taller.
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
        // Actions come after the weighted title, so they keep their natural width and a long title
        // is cut with an ellipsis instead of pushing them off the bar.
        actions()
    }
}

@Composable
private fun BarIcon(
    vector: ImageVector,
    label: String,
    on: Boolean = false,
    enabled: Boolean = true,
    click: () -> Unit,
) {
    val tokens = Momentum.tokens
    // Clipping comes before the background so the selected fill takes the rounded corners, and the
    // selected flag reports the same on state to accessibility services.
    val modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
        .background(if (on) tokens.selected.copy(alpha = 0.18f) else Color.Transparent)
        .semantics { selected = on }
    IconButton(onClick = click, modifier = modifier, enabled = enabled) {
        Box(contentAlignment = Alignment.Center) {
            // A disabled state wins over on, so a disabled selected icon is dimmed rather than
            // drawn in the selected color.
            Icon(vector, tr(label), tint = when { !enabled -> tokens.subtleText.copy(alpha = 0.4f); on -> tokens.selected; else -> tokens.text }, modifier = Modifier.size(22.dp))
            // When on, a small dot under the icon marks selection in addition to the tint.
            if (on) Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp).size(4.dp).clip(CircleShape).background(tokens.selected))
        }
    }
}
