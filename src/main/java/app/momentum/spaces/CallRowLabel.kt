package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * Button label for one call row, invoked directly as a composable body rather than through a
 * lambda.
 */
internal class CallRowLabel(
    private val call: CallRow,
    private val tokens: MomentumTokens,
) : (RowScope, Composer, Int) -> Unit {
    @Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
    override fun invoke(
        TextButton: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Runs unless the masked bits read exactly 0x10 (unchanged, not forced); the caller passes
        // 0, so from there it always runs.
        if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    160038117,
                    changed,
                    -1,
                    "app.momentum.spaces.CallsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CallUi.kt:174)",
                )
            }
            // The label depends only on call.video and goes through tr.
            Text(
                text = tr(if (call.video) "Video" else "Call"),
                color = tokens.selected,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
