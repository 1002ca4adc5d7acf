package app.momentum.spaces

// Bound reference to ModesViewModel.submit.
private class ModeSubmitAction(private val vm: ModesViewModel) : () -> Unit {
    /**
     * Keeps a reference to vm for as long as this action is held.
     */
    override fun invoke() {
        vm.submit()
    }
}
