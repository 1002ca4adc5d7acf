/*
 * Draws the Decline button label as translated text in the muted token colour. Its RowScope
 * receiver means it can only be called inside a row, such as a button's content.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class UpiHomeDeclineLabel(private val tokens: MomentumTokens) {
    @Composable
    fun RowScope.Content() {
        Text(tr("Decline"), color = tokens.muted)
    }
}
