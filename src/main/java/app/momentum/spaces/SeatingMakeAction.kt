package app.momentum.spaces

/** Calls [SeatingViewModel.make] on the given view model. */
internal class SeatingMakeAction(private val viewModel: SeatingViewModel) : () -> Unit {
    /**
     * Nothing is cached; each invocation calls make() again.
     */
    override fun invoke() = viewModel.make()
}
