package app.momentum.spaces

import androidx.compose.runtime.MutableState
import app.momentum.account.ReelAudio
import app.momentum.account.ReelsClient

/** Sets whether a reel's audio track may be reused, then clears the busy flag. */
internal suspend fun setReelAudioReuse(
    vm: SocialViewModel,
    audio: ReelAudio,
    on: Boolean,
    reusable: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // A null trackId throws inside runCatching, so it is reported like a failed call.
    runCatching { ReelsClient(vm.core, { vm.token }).setReuse(audio.trackId!!, on) }
        .onSuccess { reusable.value = it.reusable }
        .onFailure { vm.notice = vm.handle(it) }
    // Cleared after success and failure alike.
    busy.value = false
}
