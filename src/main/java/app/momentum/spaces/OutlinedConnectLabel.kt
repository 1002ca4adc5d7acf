/*
 * Composable that takes a RowScope, as row content slots do, and draws the translated "+ Connect"
 * text in the selected color from the design tokens.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class OutlinedConnectLabel(
    private val t: MomentumTokens,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(tr("+ Connect"), color = t.selected)
    }
}
