package app.momentum.spaces

/**
 * Callback that calls stop on the view model.
 */
private class BooksBatchStop(private val viewModel: BooksBatchViewModel) : () -> Unit {
    override fun invoke() = viewModel.stop()
}
