/*
 * No-argument callback that holds the view model and calls its enrol.
 */
package app.momentum.spaces

internal class EnrolAction(private val vm: RecordsViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.enrol()
    }
}
