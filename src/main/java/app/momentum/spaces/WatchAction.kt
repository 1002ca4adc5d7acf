package app.momentum.spaces

import android.content.Context
import androidx.compose.runtime.MutableState
import app.momentum.account.WatchVideo

// Click action for a video search result: keeps the query as a recent search, closes search,
// switches to Watch and plays the video.
internal class WatchAction(
    private val openMode: (String) -> Unit,
    private val watch: WatchViewModel,
    private val video: WatchVideo,
    private val context: Context,
    private val close: () -> Unit,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        searchScreenDone(context, close, query.value) { openMode("watch"); watch.play(video) }
    }
}
