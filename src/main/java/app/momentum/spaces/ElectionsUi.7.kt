/*
 * Draws one option of a single-choice list in Compose. The whole row is the click target and
 * reports radio semantics, while the inner RadioButton only mirrors the selected state. The caller
 * owns the selection and passes it in through on and pick.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum

/** Selectable radio row showing a name and, when present, its quoted statement. */
@Composable
private fun Choice(on: Boolean, name: String, statement: String?, pick: () -> Unit) {
    val t = Momentum.tokens
    // clip comes before background so the fill follows the 14dp corners. padding comes last so the
    // padded area is still part of the selectable touch target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (on) t.raised else t.surface)
            .selectable(selected = on, role = Role.RadioButton, onClick = pick)
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick keeps the button from being a second click target, so taps and
        // accessibility go through the row once.
        RadioButton(selected = on, onClick = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(name, color = t.text, fontWeight = FontWeight.SemiBold)
            // When statement is null, the second line is left out.
            statement?.let { Text("\u201c$it\u201d", color = t.muted, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
