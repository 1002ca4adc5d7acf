/*
 * Row content that shows the translated "Invite" label in the tokens' selected colour.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class InviteLabel(private val t: MomentumTokens) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(text = tr("Invite"), color = t.selected)
    }
}
