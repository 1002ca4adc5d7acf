/*
 * Adapts a span function over item values into the index-based span lambda a lazy grid expects,
 * looking each item up in the captured list.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Grid item span for an index (`{ span(items[it]) }`). */
class PdfPagesItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, because an out-of-range index throws from the list access.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
