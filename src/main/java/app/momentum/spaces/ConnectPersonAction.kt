/*
 * Zero-argument callback that, when invoked, calls the connect view model's connect with the held
 * person's id and true.
 */
package app.momentum.spaces

import app.momentum.account.Person

internal class ConnectPersonAction(
    private val vm: ConnectViewModel,
    private val p: Person,
) : () -> Unit {
    override fun invoke() {
        vm.connect(p.id, true)
    }
}
