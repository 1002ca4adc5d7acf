/*
 * On dispose, clears the host's current entry only while its key still matches this post's id.
 */
package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult

import app.momentum.account.Post

class ReelActionsDisposable(val host: ReelActionsHost, val post: Post) :
    DisposableEffectResult {
    override fun dispose() {
        if ((host.current)?.key == post.id) host.current = null
    }
}
