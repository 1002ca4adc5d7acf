/*
 * Zero-argument callback that calls searchScreenDone with ctx, close and q, plus a block enabling
 * the tool's key through toolsVm.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.runtime.MutableState

private class SearchToolDone(
    private val toolsVm: ToolsViewModel,
    private val s: StudentTools.Tool,
    private val ctx: Context,
    private val close: () -> Unit,
    private val q: MutableState<String>,
) : () -> Unit {
    override fun invoke() = searchScreenDone(ctx, close, q) { toolsVm.enable(s.key) }
}
