/*
 * Renders the book at each lazy grid index as a tile tied to the shared view model.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import app.momentum.account.BookSummary

// Places one `BookTile` per grid slot.
internal class BookShelfGridItem(
  private val items: List<BookSummary>,
  private val vm: BooksViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // The grid supplies the index, and it must be within items, or this lookup throws before any
    // tile is drawn.
    val book = items[index]
    BookTile(vm, book)
  }
}
