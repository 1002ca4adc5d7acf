package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The zoom of the PDF pages view. */
internal fun getPdfPagesScale(scale: MutableFloatState): Float = scale.floatValue

internal fun setPdfPagesScale(scale: MutableFloatState, value: Float) {
    scale.floatValue = value
}

/** Leaves the Pages grid and scrolls the page list to page [index] of [book]. */
internal fun jumpToPage(
    setShowPages: (Boolean) -> Unit,
    scope: CoroutineScope,
    list: LazyListState,
    book: PdfBook,
    index: Int,
) {
    setShowPages(false)
    scope.launch { list.scrollToItem(index.coerceIn(0, (book.pageCount - 1).coerceAtLeast(0))) }
}
