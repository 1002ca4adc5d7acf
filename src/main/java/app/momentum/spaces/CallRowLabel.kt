/*
 * Draws the text of a call row's button: the translated "Video" for a video call, otherwise
 * "Call", in the selected color. The RowScope argument is not used.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class CallRowLabel(
    private val call: CallRow,
    private val tokens: MomentumTokens,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        TextButton: RowScope,
    ) {
        Text(
            text = tr(if (call.video) "Video" else "Call"),
            color = tokens.selected,
        )
    }
}
