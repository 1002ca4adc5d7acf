/*
 * Composable lambda object that emits an Ignore text button followed by an Accept button, both
 * acting on one profile card's id through the connect view model. It does not place them itself,
 * so the caller's layout decides how they sit.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.account.ProfileCard
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

private class IgnoreAcceptButtons(
    private val vm: ConnectViewModel,
    private val c: ProfileCard,
    private val t: MomentumTokens,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Ignore calls vm.ignore and stays enabled even while the view model is busy, and both
        // buttons keep a minimum height of 44 dp.
        TextButton(onClick = { vm.ignore(c.id) }, modifier = Modifier.heightIn(min = 44.dp)) {
            Text(tr("Ignore"), color = t.muted)
        }
        // Accept makes the same connect call with true as ConnectPersonAction, and is disabled
        // whenever vm.busy is true.
        Button(
            onClick = { vm.connect(c.id, true) }, enabled = !vm.busy, modifier = Modifier.heightIn(min = 44.dp),
            colors = ButtonDefaults.buttonColors(t.action, t.onAction),
        ) { Text("Accept") }
    }
}
