/*
 * No-argument callback that holds the view model and calls its join.
 */
package app.momentum.spaces

internal class JoinAction(private val vm: RecordsViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.join()
    }
}
