/*
 * Composable lambda object that draws a single Withdraw text button for one profile card, with its
 * label translated and shown in the muted token color.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.account.ProfileCard
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

private class WithdrawButton(
    private val vm: ConnectViewModel,
    private val c: ProfileCard,
    private val t: MomentumTokens,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Withdraw calls connect with false, the opposite flag to the true passed by Accept and
        // ConnectPersonAction, and is disabled while vm.busy is true, with a minimum height of 44
        // dp.
        TextButton(onClick = { vm.connect(c.id, false) }, enabled = !vm.busy, modifier = Modifier.heightIn(min = 44.dp)) {
            Text(tr("Withdraw"), color = t.muted)
        }
    }
}
