package app.momentum.spaces

/**
 * Callback that calls retryFailed on the view model.
 */
private class BooksBatchRetryFailed(private val viewModel: BooksBatchViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryFailed()
}
