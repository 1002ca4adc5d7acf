package app.momentum.spaces

/**
 * Callback that calls upload on the view model.
 */
private class BooksBatchUpload(private val viewModel: BooksBatchViewModel) : () -> Unit {
    override fun invoke() = viewModel.upload()
}
