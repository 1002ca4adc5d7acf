package app.momentum.spaces

/**
 * Removes by the index k captured when this action was built.
 */
internal class BooksBatchRemoveAction(private val vm: BooksBatchViewModel, private val k: Int) : () -> Unit {
    override fun invoke() {
        vm.remove(k)
    }
}
