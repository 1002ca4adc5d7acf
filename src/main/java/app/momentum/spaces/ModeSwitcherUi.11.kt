/*
 * Shows a fixed-size floating card that enters and leaves with the visible flag and cross-fades
 * its contents whenever the mode id changes. The mode id drives everything in the card: the icon
 * name, the title looked up through modeById, and the key into the thumbnail map. The composable
 * holds no state, so the caller controls it only through visible and mode.
 */
package app.momentum.spaces

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.MotionSpecs
import app.momentum.design.RoleIcon

// Preview bubble: cross-fades between modes, showing the mode's icon, short title and thumbnail.
@Composable
private fun PreviewBubble(visible: Boolean, tokens: MomentumTokens, mode: String?, thumbs: Map<String, ImageBitmap>) {
    // Visibility of the whole card depends only on this flag; a null mode still shows the card,
    // just empty.
    AnimatedVisibility(visible = visible) {
        // Clip, background and border share the 26 dp corner radius so the outline follows the
        // clipped edge, and the trailing 6 dp padding insets the content inside that border.
        Column(
            modifier = Modifier.width(184.dp).height(300.dp).clip(RoundedCornerShape(26.dp))
                .background(tokens.surface)
                .border(1.dp, tokens.border.copy(alpha = 0.35f), RoundedCornerShape(26.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Crossfade keys on the mode string, so switching from one id to another fades the old
            // header and thumbnail out while the new ones fade in.
            Crossfade(mode, animationSpec = MotionSpecs.fastEffects(), label = "bubble") { s ->
                if (s != null) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Box(Modifier.size(24.dp).clip(RoundedCornerShape(8.dp)).background(tokens.action), contentAlignment = Alignment.Center) {
                                RoleIcon(iconName = s, contentDescription = null, filled = true, tint = tokens.onAction, size = 15.dp)
                            }
                            // maxLines = 1 keeps the title on one row within the 184 dp card
                            // width.
                            Text(modeById(s).shortTitle(), color = tokens.text, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                        }
                        // fillMaxSize takes the card height left below the header row.
                        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(20.dp)).background(tokens.bg), contentAlignment = Alignment.TopStart) {
                            // A mode with no entry in thumbs passes null here.
                            Thumb(s, thumbs[s], true)
                        }
                    }
                }
            }
        }
    }
}
