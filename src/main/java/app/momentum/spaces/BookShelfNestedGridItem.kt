/*
 * Renders the book at each nested lazy grid index as a tile tied to the shared view model.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import app.momentum.account.BookSummary

private class BookShelfNestedGridItem(
  private val items: List<BookSummary>,
  private val vm: BooksViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // The index must be within items, or this lookup throws before BookTile is called.
    val book = items[index]
    BookTile(vm, book)
  }
}
