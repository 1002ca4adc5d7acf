/*
 * Click callback that invites the person to the company, then clears the shared text state.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

import app.momentum.account.Company
import app.momentum.account.Person

internal class InviteAction(private val ws: WorkspaceViewModel, private val company: Company, private val p: Person, private val q: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // The text is cleared only after invite returns.
        ws.invite(company, p.id, p.name); q.value = ""
    }
}
