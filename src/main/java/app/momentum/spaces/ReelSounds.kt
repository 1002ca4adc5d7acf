package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Post
import app.momentum.design.tr

@Composable
fun SoundChip(post: Post, vm: SocialViewModel, modifier: Modifier = Modifier) {
    // Direct audio: the chip shows the audio's own label plus its state.
    val audio = if (ReleaseGates.reels) post.audio else null
    // Returns after drawing, so a direct-audio post never reaches the soundId lookup below.
    if (audio != null) {
        // Record a play for the direct-audio sound, once per post id.
        LaunchedEffect(post.id) { vm.audioPlayed(post) }
        // Prefixes the note only when missing, so "♪ Rain" stays as is and "Rain" becomes "♪
        // Rain".
        val label = if (audio.label.startsWith("♪")) audio.label else "♪ ${audio.label}"
        // The state part is optional; with one set the caption reads label · translated state.
        val caption = label + (audio.stateLabel?.let { " · " + tr(it) } ?: "")
        Row(
            modifier
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable(onClickLabel = tr("Open this sound"), role = Role.Button) {
                    openAudioSound(vm, post)
                }
                .heightIn(min = 36.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(caption, modifier = Modifier.widthIn(max = 260.dp), color = Color.White,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialTheme.typography.labelLarge)
        }
        return
    }
    // A clip without a borrowed sound whose first video has no audio stream gets no
    // sound chip at all, else it would falsely claim "Original audio".
    if (post.soundFrom == null) {
        // Only the first video is checked, and only an explicit false hides the chip; a null entry
        // in mediaHasAudio still shows it.
        post.media.firstOrNull { it.isVideo() }?.let { first ->
            if (vm.mediaHasAudio[first.id] == false) return
        }
    }
    // Keyed on soundId so a new sound starts over: own audio starts from post.name, while a
    // soundFrom clip starts at null until fetched.
    var name by remember(post.soundId) {
        mutableStateOf<String?>(if (post.soundFrom == null) post.name else null)
    }
    LaunchedEffect(post.soundId) {
        if (name != null) return@LaunchedEffect // own "Original audio" needs no fetch
        // A failed lookup becomes "" so the caption reads "Sound unavailable", kept apart from
        // null, which still means loading.
        name = vm.postById(post.soundId)?.name ?: ""
    }
    // The sound's own name, tappable through to the sound. A soundFrom clip runs a
    // named track; otherwise the clip carries its own audio.
    val caption = when (name) {
        // Placeholder while the lookup runs.
        null -> "♪ …"
        "" -> "♪ " + tr("Sound unavailable")
        else -> "♪ " + tr("{0} · Original audio", name!!)
    }
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(onClickLabel = tr("Open this sound"), role = Role.Button) {
                openSound(vm, post)
            }
            .heightIn(min = 36.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(caption, modifier = Modifier.widthIn(max = 240.dp), color = Color.White,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = MaterialTheme.typography.labelLarge)
    }
}
