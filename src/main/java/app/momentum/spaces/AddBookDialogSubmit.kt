/*
 * Wraps the view model's submit call as a no-argument callback.
 */
package app.momentum.spaces

private class AddBookDialogSubmit(private val viewModel: BooksViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
