/*
 * Composable that draws the text tr returns for "Remove", coloured with the muted colour from the
 * given tokens.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.momentum.design.MomentumTokens
import app.momentum.design.tr

private class RemoveLabel(
    private val tokens: MomentumTokens,
) {
    /**
     * Takes a RowScope so it can be called where a function with a RowScope argument is expected.
     */
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        Text(tr("Remove"), color = tokens.muted)
    }
}
