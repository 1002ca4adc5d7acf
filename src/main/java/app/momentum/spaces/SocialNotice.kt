/*
 * Shows the social view model's current notice as a floating bar that clears itself. The notice
 * text is the only gate: when it is null nothing is drawn. A timer keyed on the text clears it
 * after four seconds, or after six when a matching action is attached. The action button clears
 * the notice before it runs the action, and the bar is a polite live region, so screen readers
 * announce it without interrupting.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlinx.coroutines.delay

/**
 * The social view model's passing notice, shown for a few seconds; a notice that came with an
 * action (Undo and the like) carries its button.
 */
@Composable
fun SocialNotice(social: SocialViewModel, modifier: Modifier = Modifier) {
    val message = social.notice ?: return
    val tokens = Momentum.tokens
    // An action counts only if its message equals the notice shown, so a leftover action from an
    // earlier notice gets no button.
    val action = social.noticeAction?.takeIf { it.message == message }
    LaunchedEffect(message) {
        delay(if (action != null) 6_000L else 4_000L)
        // Clears only if the same text is still up. A different notice restarts this effect with
        // its own full time.
        if (social.notice == message) social.notice = null
    }
    Row(
        modifier
            .padding(16.dp)
            .widthIn(max = 560.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(tokens.raised)
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill set to false lets short text stay narrow while long text wraps before
        // the button.
        Text(message, Modifier.weight(1f, fill = false), color = tokens.text, style = MaterialTheme.typography.bodyMedium)
        if (action != null) {
            // The notice is cleared before the action runs.
            TextButton(onClick = { social.notice = null; action.run() }) {
                Text(tr(action.label), color = tokens.selected)
            }
        }
    }
}
