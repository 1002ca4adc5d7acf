package app.momentum.spaces

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.momentum.account.Post
import app.momentum.design.Momentum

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
