/*
 * Draws one post search result at index i via Line and routes a tap through searchScreenDone to
 * open the post.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.momentum.account.Post
import app.momentum.account.ShareLink

class SearchPostItem(val items: List<Post>, val q: MutableState<String>, val ctx: Context, val close: () -> Unit, val social: SocialViewModel, val profiles: ProfileViewModel) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // The title is the caption's first line after ShareLink.strip, or text such as "A feed
        // post" when that is blank. The subtitle shows Reel for kind "flow", Feed for "feed" and
        // Pulse for any other kind.
        Line(
            p.kind, ShareLink.strip(p.caption).ifBlank { "A ${p.kind} post" }.lines().first(),
            "${p.name} · ${when (p.kind) { "flow" -> "Reel"; "feed" -> "Feed"; else -> "Pulse" }}"
        ) { searchScreenDone(ctx, close, q.value) { social.openActivityPost(p, false) { id -> profiles.viewing = id to 0 } } }
    }
}
