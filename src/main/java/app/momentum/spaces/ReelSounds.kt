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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import app.momentum.design.Momentum
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.material3.Switch
import androidx.compose.runtime.MutableState
import app.momentum.account.ReelAudio
import app.momentum.design.MomentumTokens
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlinx.coroutines.launch
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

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
                    vm.selectSound(post)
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
        post.media.firstOrNull { it.isVideo }?.let { first ->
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
                vm.selectSoundOfPost(post)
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

/*
Opens the sound sheet keyed by the reel's own id.
*/
fun SocialViewModel.selectSound(reel: Post) { openSound = reel.id }

/*
Opens the sound sheet for the sound the post uses.
*/
fun SocialViewModel.selectSoundOfPost(post: Post) { openSound = post.soundId }

/*
One sound's sheet, driven by `openSound`; nothing is shown while no sound is open.
*/
/** The share cards (open a shared post, video or profile); MainActivity provides them. */
val LocalShareCards: ProvidableCompositionLocal<ShareCards?> = staticCompositionLocalOf { null }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoundSheet(model: SocialViewModel) {
    val id = model.openSound ?: return
    val tokens = Momentum.tokens
    val cards = LocalShareCards.current

    // The sound's own record is loaded after open. A post that carries audio is shown
    // in the reel audio sheet instead of this one.
    val post = remember(id) { mutableStateOf<Post?>(null) }
    val loaded = remember(id) { mutableStateOf(false) }
    val uses = remember(id) { mutableStateOf<List<Post>?>(null) }
    // Keyed by id, so opening another sound cancels the old load, and the remember(id) states
    // above start fresh instead of showing the previous sound's record.
    LaunchedEffect(id) {
        post.value = model.postById(id)
        // Set before the uses query, so a null post with loaded true means no record was found,
        // while the reels list may still be loading.
        loaded.value = true
        // Then the saved reels that use this sound.
        uses.value = model.reelsUsing(id)
    }
    val saved = model.savedSounds.any { it.first == id }
    post.value?.audio?.takeIf { ReleaseGates.reels }
        ?.let { ReelAudioSheet(post.value!!, it, model) ; return }

    // Dismissing clears openSound, so the early return removes the sheet.
    ModalBottomSheet(
        onDismissRequest = { model.openSound = null },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = tokens.bg,
    ) {
        soundSheetContent(tokens, post, loaded, uses, id, model, saved, cards)
    }
}

/**
 * Body of the reel sound sheet: the cover, title, reel count, the two action
 * buttons, a hint on whether the sound can be used, and the list of reels
 * using this sound with the source reel first.
 */
@Composable
private fun ColumnScope.soundSheetContent(
    tokens: app.momentum.design.MomentumTokens,
    source: androidx.compose.runtime.MutableState<Post?>,
    unavailable: androidx.compose.runtime.MutableState<Boolean>,
    using: androidx.compose.runtime.MutableState<List<Post>?>,
    soundId: String,
    social: SocialViewModel,
    saved: Boolean,
    cards: ShareCards?,
) {
    // Full-width scrolling body with side and bottom padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Reads the state once, so every check below sees the same source for this composition.
        val source = source.value
        // Header.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(tokens.selected.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "♪",
                    color = tokens.selected,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            Column(
                Modifier
                    .padding(start = 14.dp)
                    .weight(1f),
            ) {
                Text(
                    tr("Original audio"),
                    modifier = Modifier.semantics { heading() },
                    color = tokens.text,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )

                // The source reel's name, or a hint while it loads or when it's gone.
                val sub = source?.name ?: if (unavailable.value) tr("Sound unavailable") else "…"
                Text(sub, color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
                // "20+ reels" once the list is full; otherwise the count, and nothing while loading.
                using.value?.let { reels ->
                    val others = reels.count { it.id != soundId }
                    // Reels whose id equals soundId are left out of the count, and the loaded
                    // source reel adds one back. For example, 3 reels with one matching soundId
                    // and a loaded source give 2 + 1 = 3.
                    val total = if (source != null) others + 1 else others
                    val label = when {
                        // This checks the raw list size, not total, so a 20-item list reads "20+"
                        // even when one item is dropped from total. A total of 0 falls through to
                        // "0 reels".
                        reels.size >= 20 -> tr("20+ reels")
                        total == 1 -> tr("1 reel")
                        else -> tr("{0} reels", total)
                    }
                    Text(label, color = tokens.muted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        // Actions.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Usable only when the source reel is public and has a video.
            val canUse = source != null && source.visibility == "public" && source.media.any { it.isVideo }
            // Disabled while a sound action is in progress, so taps can't start a second attach.
            Button(
                onClick = { source?.let { social.useSound(it) } },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
                enabled = canUse && !social.soundBusy,
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.action,
                    contentColor = tokens.onAction,
                ),
            ) {
                useSoundButtonContent(social, tokens)
            }
            // Unlike the use button, this one is enabled for any loaded source, whatever its
            // visibility or media. It saves the sound on this phone, or unsaves it.
            OutlinedButton(
                onClick = { source?.let { social.toggleSavedSound(it) } },
                modifier = Modifier.heightIn(min = 52.dp),
                enabled = source != null,
                shape = RoundedCornerShape(28.dp),
            ) {
                outlinedSoundButtonContent(saved, tokens)
            }
        }

        // Why the sound can or can't be used.
        when {
            // Branch order matters. The removed-reel hint applies only while no source is loaded.
            // A loaded non-public source gets the public-only hint. Everything else, including a
            // public reel with no video and a still-loading source, gets the replacement note.
            unavailable.value && source == null -> Text(
                tr("The original reel was removed or you can't see it, so this sound can't be used."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            source != null && source.visibility != "public" -> Text(
                tr("Only sounds from public reels can be used."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )

            else -> Text(
                tr("Your video's own sound is replaced by this one."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )

        }
        Text(
            tr("Reels with this sound"),
            color = tokens.cyan,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 4.dp),
        )
        val sourceItem = source
        // The source reel first, then the others.
        val others = using.value ?: emptyList()
        // The source comes first, and any copy of it in the loaded list is dropped. For example,
        // source A with using [B, A, C] gives [A, B, C]. While using is still null, the spinner
        // shows even if the source is loaded.
        val listed = sourceItem?.let(::listOf).orEmpty() + others.filter { it.id != sourceItem?.id }
        when {
            using.value == null ->
                CircularProgressIndicator(
                    Modifier.size(24.dp),
                    color = tokens.selected,
                )

            // This is reached only once the list has loaded, with no source and no other reels.
            listed.isEmpty() ->
                Text(
                    tr("No reels to show."),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )

            else -> listed.forEach { reel ->
                val isSource = reel.id == sourceItem?.id
                // Tapping any row, the source included, closes the sheet and opens that reel with
                // the share cards.
                ReelRow(reel, social, isSource) { social.openSound = null; cards?.openPost?.invoke(reel) }
            }
        }
    }
}

/**
 * One row in a reel list: a thumbnail from the post's first video, the post's name, an
 * "Original" tag when [isOriginal] is set, and the caption. Clicking calls [onOpen].
 */
@Composable
private fun ReelRow(
    post: Post,
    model: SocialViewModel,
    isOriginal: Boolean,
    onOpen: () -> Unit,
) {
    val tokens = Momentum.tokens
    val density = LocalDensity.current
    // 72 dp rounded to whole pixels for the current density, for example 144 px at a density of
    // 2.0. This is the size passed to videoFrame, not the box size.
    val thumbPx = with(density) { 72.dp.roundToPx() }
    // A frame of the post's first video as a thumbnail, fetched again when the post changes.
    var frame by remember(post.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(post.id) {
        // Only the first video counts, and images are skipped. A post with no video leaves frame
        // null.
        val video = post.media.firstOrNull { it.isVideo }
        if (video != null) frame = model.videoFrame(video, thumbPx)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClickLabel = tr("Open reel"), onClick = onOpen)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp, 84.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(tokens.raised),
        ) {
            // While frame is null, either still loading or with no video, only the raised
            // background fills the 56 by 84 box.
            frame?.let { bmp ->
                Image(
                    bitmap = bmp,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(56.dp, 84.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight makes the text take only the width left after the thumbnail and spacer, so long
        // names and captions cannot push the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(post.name, color = tokens.text, style = MaterialTheme.typography.titleSmall)
            if (isOriginal) {
                Text(tr("Original"), color = tokens.cyan, style = MaterialTheme.typography.labelMedium)
            }
            // A blank caption adds no empty line under the name.
            if (post.caption.isNotBlank()) {
                Text(
                    post.caption,
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedSoundsSheet(vm: SocialViewModel, dismiss: () -> Unit) {
  val t = Momentum.tokens
  ModalBottomSheet(onDismissRequest = dismiss, containerColor = t.bg) {
    Column(
      Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      // The description is a fixed, untranslated string, so it stays the same in every language
      // while the visible title is translated.
      Text(tr("Saved sounds"), modifier = Modifier.semantics { contentDescription = "savedSoundsTitle" }, color = t.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
      if (vm.savedSounds.isEmpty()) {
        // The empty state names the gesture that fills it.
        Text(tr("No saved sounds yet. Tap ♪ on any reel and save its sound."), color = t.muted, style = MaterialTheme.typography.bodyMedium)
      }
      // Rows follow the iteration order of savedSounds; when it is empty, no rows are drawn and
      // only the hint above shows.
      for ((audioId, label) in vm.savedSounds) {
        // Taps are disabled while vm.soundBusy is true, so a second useSavedSound call can't start
        // during one already running. The same dismiss is passed along with the sheet's own.
        Row(
          Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(t.surface)
            .clickable(enabled = !vm.soundBusy, onClickLabel = tr("Use this sound")) { useSavedSound(vm, audioId, dismiss) }
            .heightIn(min = 56.dp).padding(horizontal = 14.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text("♪", color = t.selected, style = MaterialTheme.typography.titleLarge)
          // weight(1f) gives the label the row's remaining width after the ♪ glyph.
          Text(
            tr("{0} · Original audio", label),
            Modifier.padding(start = 12.dp).weight(1f),
            color = t.text,
            style = MaterialTheme.typography.bodyLarge
          )
        }
      }
    }
  }
}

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

// Helpers for the reel audio sheet and the sound pickers: clear the open sound, mark
// headings, use a sound, start a background save and push new values into mutable state.
private fun onReuseToggled(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: SocialViewModel,
    audio: ReelAudio,
    savedState: MutableState<Boolean>,
    saved: Boolean,
) {
    // busy is passed true before the coroutine launches, so it is set while the save is still
    // pending.
    setReuseBusy(busy, true)
    scope.launch {
        // Sends the reuse flag; savedState takes the track's answer only after the call returns,
        // so it reflects a finished change rather than the request, and busy is cleared after
        // success and failure alike.
        setReelAudioReuse(model, audio, saved, savedState, busy)
    }
}

private fun selectSoundChoice(
    selected: MutableState<String>,
    choice: String,
) {
    selected.value = choice
}

private fun setPlayingPost(
    play: MutableState<Post?>,
    post: Post,
) {
    play.value = post
}

private fun setHeardReels(heard: MutableState<List<Post>>, reels: List<Post>) {
    heard.value = reels
}

private fun setReelSlate(slate: MutableState<ImageBitmap?>, img: ImageBitmap) {
    slate.value = img
}


private fun clearOpenSound(model: SocialViewModel) {
    model.openSound = null
}

private fun markAsHeading(
    receiver: SemanticsPropertyReceiver,
) {
    // Marks this node as a heading so screen readers can navigate between headings.
    receiver.heading()
}

private fun onUseAudioClick(
    model: SocialViewModel,
    post: Post,
) {
    model.useSound(post)
}

/** Sets the reuse switch's busy flag, which locks the switch while a change is sent. */
private fun setReuseBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/** Uses a saved sound by its id, then closes the saved-sounds sheet. */
private fun useSavedSound(vm: SocialViewModel, audioId: String, dismiss: () -> Unit) {
    vm.useSoundById(audioId)
    dismiss()
}

/** The use button's label, or a spinner while a sound is being fetched. */
@Composable
private fun useSoundButtonContent(social: SocialViewModel, tokens: MomentumTokens) {
    if (social.soundBusy) {
        CircularProgressIndicator(Modifier.size(18.dp), color = tokens.onAction, strokeWidth = 2.dp)
    } else {
        Text(tr("Use this sound"), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun outlinedSoundButtonContent(saved: Boolean, tokens: MomentumTokens) {
    Text(tr(if (saved) "♥ Saved" else "♡ Save"), color = tokens.text)
}

/**
 * The sheet for a reel that carries its own audio record: the sound, the use button and, for the
 * audio's author, the reuse switch. Dismissing it clears the open sound.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReelAudioSheet(reel: Post, audio: ReelAudio, model: SocialViewModel) {
    val tokens = Momentum.tokens
    val scope = rememberCoroutineScope()
    // Starts as the audio allows; the author's switch changes it.
    val useState = remember(reel.id) { mutableStateOf(audio.reusable) }
    val leaving = remember(reel.id) { mutableStateOf(false) }
    // Only the audio's author may switch reuse.
    val copyright = audio.authorProfileId != null && audio.authorProfileId == model.myProfileId
    ModalBottomSheet(
        onDismissRequest = { clearOpenSound(model) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = tokens.bg,
    ) {
        ReelAudioSheetContent(audio, tokens, model, reel, copyright, useState, scope, leaving)
    }
}
