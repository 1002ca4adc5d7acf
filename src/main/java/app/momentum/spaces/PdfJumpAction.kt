/*
 * Wraps a page jump as a plain () -> Unit. It captures the target index and everything jumpToPage
 * needs, so a callback can run it later.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/** Jumps to page [index] when invoked. */
internal class PdfJumpAction(
    private val index: Int,
    private val setShowPages: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val book: PdfBook,
) : () -> Unit {
    override fun invoke() {
        // The index is fixed at construction, so each instance always jumps to the same page.
        jumpToPage(setShowPages, scope, list, book, index)
    }
}
