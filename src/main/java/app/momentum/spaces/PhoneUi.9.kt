package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr

// Full-screen content of the "update required" gate.
@Composable
private fun RequiredUpdateContent(
    tokens: MomentumTokens,
    model: PhoneViewModel,
    signInVisible: () -> Boolean,
    state: UpdateState,
    context: Context,
    onSignOut: (() -> Unit)?,
) {
    // Safe-drawing insets come before the 24dp padding, so the padding is added inside the area
    // clear of system bars and cutouts rather than overlapping them.
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Glyph + heading.
        RoleIcon("download", null, tint = tokens.text, size = 32.dp)
        // Marked as a heading so screen readers can jump straight to it.
        Text(
            tr("Update required"),
            color = tokens.text,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            tr("Momentum needs this phone on the newest Spaces to keep working. Your chats, posts and files are safe and stay in your account."),
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
        )
        UpdateBody(model, signInVisible)

        // The download button appears only in the Available state; the Failed state shows the hint
        // and the continue option instead.
        if (state is UpdateState.Available) {
            // Keyed on model and context so the click lambda stays the same object across
            // recompositions and is rebuilt only when either changes.
            val download = remember(model, context) { { model.download(context) } }
            // The minimum height of 48dp here and on the buttons below keeps each tap target at
            // least 48dp tall.
            Button(
                onClick = download,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.action, contentColor = tokens.onAction,
                ),
            ) { Text(tr("Download update")) }
        }
        // After a failed download: a hint and a way to continue for now.
        if (state is UpdateState.Failed) {
            Text(
                tr("If it keeps failing, check your connection or space on the phone. You can continue for an hour and try again later."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = remember(model) { { model.continueForNow() } },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(tr("Continue for now"), color = tokens.selected) }
        }
        // Offered only when the caller supplies a sign-out action.
        if (onSignOut != null) {
            TextButton(onClick = onSignOut, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(tr("Sign out"), color = tokens.error)
            }
        }
    }
}
