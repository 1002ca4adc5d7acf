package app.momentum.spaces

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Post
import app.momentum.account.SocialClient
import app.momentum.spaces.reels.ReelStudioRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SocialViewModel(application: Application) : AndroidViewModel(application) {
    private var client: SocialClient? = null

    suspend fun reelsUsing(id: String): List<Post> {
        return try {
            // Only posts whose soundFrom matches id are kept. Any failure gives an empty list.
            getClient().timeline("flow", "explore", soundId = id).posts
                .filter { it.soundFrom == id }
        } catch (e: Throwable) { emptyList() }
    }

    fun useSound(reel: Post) = viewModelScope.launch {
        // soundBusy keeps a second tap from starting another download. The finally block clears it
        // even after the early returns below.
        if (soundBusy) return@launch
        // With reels released, the reel opens in the studio instead of lending its sound to a draft.
        if (ReleaseGates.reels) {
            if (!termsOk("compose:flow")) return@launch
            openSound = null
            reelStudio = ReelStudioRequest(reel)
            return@launch
        }
        soundBusy = true
        try {
            // A reel that reuses a sound points at its source through soundFrom, so the sound and
            // its credited id and name come from that original post.
            val original = if (reel.soundFrom != null) postById(reel.soundFrom!!) else reel
            if (original == null) {
                notice = "The original sound isn't available any more."
                return@launch
            }
            if (original.visibility != "public") {
                notice = "Only sounds from public reels can be used."
                return@launch
            }
            val video = original.media.firstOrNull { it.isVideo }
            if (video == null) {
                notice = "This reel has no sound to use."
                return@launch
            }
            val file = withContext(Dispatchers.IO) { downloadSound(original, video) }
            val usable = withContext(Dispatchers.IO) { prepareSound(file) }
            if (!usable) {
                notice = "This reel has no sound to use."
                return@launch
            }
            val sound = ReelSound(original.id, original.name, file)
            openSound = null
            val current = draft
            // An open flow draft keeps its clips but drops their volumes, as removeSound also does
            // when the sound changes. Otherwise a new flow draft starts after the terms check.
            if (current?.kind == "flow") editDraft { it.copy(clipVolumes = emptyMap(), sound = sound) }
            else {
                if (!termsOk("compose:flow")) return@launch
                draft = Draft(kind = "flow", sound = sound)
            }
        } catch (e: Exception) {
            notice = "Couldn't get that sound: ${handle(e)}"
        } finally {
            soundBusy = false
        }
    }

    fun useSoundById(id: String) = viewModelScope.launch {
        val original = postById(id)
        if (original == null) {
            notice = "The original sound isn't available any more."
            return@launch
        }
        // join completes this job only once useSound has finished.
        useSound(original).join()
    }

    fun removeSound() {
        editDraft { it.copy(clipVolumes = emptyMap(), sound = null) }
    }
}
