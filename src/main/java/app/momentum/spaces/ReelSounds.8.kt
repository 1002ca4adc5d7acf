package app.momentum.spaces

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import app.momentum.account.Post
import app.momentum.account.ReelAudio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the reel audio sheet and the sound pickers: clear the open sound, mark
// headings, use a sound, start a background save and push new values into mutable state.
private fun reelAudioSheetLambda103Lambda102Lambda101Lambda100Lambda99(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: SocialViewModel,
    audio: ReelAudio,
    savedState: MutableState<Boolean>,
    saved: Boolean,
) {
    // busy is passed true before the coroutine launches, so it is set while the save is still
    // pending.
    reelAudioSheetLambda84(busy, true)
    scope.launch {
        model.setSoundSaved(audio, saved)
        // savedState changes only after setSoundSaved returns, so it reflects a finished save
        // rather than the request.
        savedState.value = saved
        // busy is passed false last, after savedState already holds the new value.
        reelAudioSheetLambda84(busy, false)
    }
}

private fun soundChipLambda13(
    selected: MutableState<String>,
    choice: String,
) {
    selected.value = choice
}

private fun soundSheetLambda22(
    play: MutableState<Post?>,
    post: Post,
) {
    play.value = post
}

private fun soundSheetLambda28(heard: MutableState<List<Post>>, reels: List<Post>) {
    heard.value = reels
}

private fun reelRowLambda63(slate: MutableState<ImageBitmap?>, img: ImageBitmap) {
    slate.value = img
}


private fun reelAudioSheetLambda86Lambda85(model: SocialViewModel) {
    model.openSound = null
}

private fun reelAudioSheetLambda103Lambda102Lambda93Lambda92Lambda90Lambda89(
    receiver: SemanticsPropertyReceiver,
) {
    // Marks this node as a heading so screen readers can navigate between headings.
    receiver.heading()
}

private fun reelAudioSheetLambda103Lambda102Lambda96Lambda95(
    model: SocialViewModel,
    post: Post,
) {
    model.useSound(post)
}
