package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.Post
import app.momentum.account.ReelAudio
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
import kotlinx.coroutines.CoroutineScope

// Content of the reel audio bottom sheet: the sound's art, title, artist,
// usage and licence details, the use button and the reuse switch.
@Composable
private fun ColumnScope.ReelAudioSheetContent(
    audio: ReelAudio,
    tokens: MomentumTokens,
    model: SocialViewModel,
    reel: Post,
    copyright: Boolean,
    useState: MutableState<Boolean>,
    resolved: CoroutineScope,
    leaving: MutableState<Boolean>,
) {
    // The sheet scrolls so long licence or attribution text still reaches the switch.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(tokens.selected.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Text("♪", color = tokens.selected, style = MaterialTheme.typography.headlineMedium)
            }
            Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
                // A library track with a blank title falls back to its label without the note
                // prefix, so "♪ Rain" becomes "Rain". Non-library audio is always titled "Original
                // audio".
                val title = if (audio.isLibrary) {
                    audio.title.ifBlank {
                        audio.label.removePrefix("♪ ")
                    }
                } else {
                    tr("Original audio")
                }
                Text(
                    text = title,
                    modifier = Modifier.semantics { heading() },
                    color = tokens.text,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (audio.isLibrary) {
                        audio.artist
                    } else {
                        // The fallback order is handle, then author name, then the unavailable
                        // text. A username of "kai" shows as "@kai".
                        audio.username?.let { "@$it" } ?: audio.authorName ?: tr("Sound unavailable")
                    },
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A count of 1 is the only singular case. A count of 0 uses the plural form, "0
                // reels".
                if (!audio.isLibrary && audio.trackId != null) {
                    Text(
                        text = if (audio.uses == 1) tr("1 reel") else tr("{0} reels", audio.uses),
                        color = tokens.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        audio.stateLabel?.let { label ->
            Text(
                text = tr(label),
                color = tokens.warning,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The button needs both reuse allowed and a state of "ok". The switch below writes the
        // same useState, so turning reuse off disables the button at once.
        val usable = useState.value && audio.state == "ok"
        Button(
            onClick = { onUseAudioClick(model, reel) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            enabled = usable,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = tokens.action,
                contentColor = tokens.onAction,
            ),
        ) {
            Text(tr("Use audio"))
        }

        // This notice depends only on useState, not on audio.state. A sound with reuse on but a
        // state other than "ok" gets a disabled button and no notice.
        if (!useState.value) {
            Text(
                text = tr(
                    if (audio.isLibrary) "This track isn't available to use right now."
                    else "The creator has turned off reuse for this audio, or it can't be used.",
                ),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (audio.isLibrary) {
            Text(tr("Licence"), color = tokens.cyan, style = MaterialTheme.typography.labelMedium)
            // A blank licence falls back to licenceType.
            Text(
                text = audio.licence.ifBlank { audio.licenceType },
                color = tokens.text, style = MaterialTheme.typography.bodyMedium,
            )
            if (audio.attribution.isNotBlank()) {
                Text(audio.attribution, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
            }
        }

        if (copyright) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(tr("Let others use this audio"), color = tokens.text, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        tr("Reels already made with it keep it."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch is locked while leaving is true, so no second toggle can start while
                // one is still being handled. The checked value is useState itself, so the button,
                // the notice and this switch always agree.
                Switch(
                    checked = useState.value,
                    onCheckedChange = { enabled ->
                        onReuseToggled(resolved, leaving, model, audio, useState, enabled)
                    },
                    enabled = !leaving.value,
                )
            }
        }
    }
}
