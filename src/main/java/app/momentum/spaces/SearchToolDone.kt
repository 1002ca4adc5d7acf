/*
 * Zero-argument callback that calls searchScreenDone with ctx, close and q, plus a block opening
 * the tool's route through toolsVm.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SearchToolDone(
    private val toolsVm: ToolsViewModel,
    private val s: StudentTools.Tool,
    private val ctx: Context,
    private val close: () -> Unit,
    private val q: MutableState<String>,
) : () -> Unit {
    override fun invoke() = searchScreenDone(ctx, close, q.value) { toolsVm.openWeb(s.route) }
}
