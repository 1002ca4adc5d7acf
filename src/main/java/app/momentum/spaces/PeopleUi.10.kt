package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

@Composable
private fun RowScope.ChooseListTextButtonLabel(tokens: MomentumTokens, expanded: MutableState<Boolean>) {
    // Reading expanded.value makes the label flip when the paste box toggles.
    Text(tr(if (expanded.value) "Hide the paste box" else "Or paste the list"), color = tokens.selected)
}

/** A rounded surface card that stacks its content with 8 dp gaps. */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    val t = Momentum.tokens
    // Modifier order matters: the first padding sits outside the clip and acts as a margin, while
    // the padding after background insets the content.
    Column(
        Modifier.fillMaxWidth().padding(16.dp, 8.dp).clip(RoundedCornerShape(20.dp)).background(t.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
    )
}

@Composable
private fun Pill(label: String, on: Boolean, click: () -> Unit) {
    val t = Momentum.tokens
    // RoundedCornerShape(50) is a percentage, giving fully rounded ends at any height. The
    // selected semantics expose the on state to accessibility services.
    Box(
        Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(50))
            .background(if (on) t.selected else t.raised)
            .clickable(onClick = click)
            .semantics { selected = on }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (on) t.onAction else t.text, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun Primary(label: String, enabled: Boolean = true, click: () -> Unit) {
    val t = Momentum.tokens
    Button(
        click, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled,
        colors = ButtonDefaults.buttonColors(t.action, t.onAction),
    ) { Text(label) }
}

/**
 * Maps a stored role key to its translated label. "head" shows as Management, and an unknown key
 * is shown as the raw string rather than hidden.
 */
private fun roleLabel(role: String) =
    when (role) {
        "student" -> tr("Student")
        "teacher" -> tr("Teacher")
        "head" -> tr("Management")
        "admin" -> tr("Admin")
        else -> role
    }

/**
 * Maps a column key to its translated label. "roles" reads as the singular Role, and an unknown
 * key passes through unchanged.
 */
private fun fieldLabel(field: String) =
    when (field) {
        "programme" -> tr("Programme")
        "rollNo" -> tr("Roll number")
        "name" -> tr("Name")
        "batch" -> tr("Batch")
        "email" -> tr("Email")
        "phone" -> tr("Phone")
        "roles" -> tr("Role")
        "classes" -> tr("Classes")
        else -> field
    }
