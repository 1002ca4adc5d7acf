/*
 * No-argument callback that holds the view model and calls its importList.
 */
package app.momentum.spaces

internal class ImportListAction(private val vm: RecordsViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.importList()
    }
}
