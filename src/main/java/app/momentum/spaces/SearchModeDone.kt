/*
 * Zero-argument callback that calls searchScreenDone with ctx, close and q, plus a block passing
 * the mode's id to openMode.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.runtime.MutableState

private class SearchModeDone(
    private val openMode: (String) -> Unit,
    private val m: SpaceMode,
    private val ctx: Context,
    private val close: () -> Unit,
    private val q: MutableState<String>,
) : () -> Unit {
    override fun invoke() = searchScreenDone(ctx, close, q.value) { openMode(m.id) }
}
