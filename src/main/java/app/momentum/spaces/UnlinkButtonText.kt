/*
 * Draws a button label: the translated "Unlink" text in the muted colour from the tokens passed to
 * the constructor.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class UnlinkButtonText(private val tokens: MomentumTokens) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(textButton: RowScope) {
        Text(color = tokens.muted, text = tr("Unlink"))
    }
}
