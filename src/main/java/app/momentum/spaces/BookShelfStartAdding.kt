/*
 * Wraps the view model's startAdding call as a no-argument callback.
 */
package app.momentum.spaces

internal class BookShelfStartAdding(private val viewModel: BooksViewModel) : () -> Unit {
  override fun invoke() = viewModel.startAdding()
}
