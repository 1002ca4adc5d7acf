/*
 * Renders one row of a lazy list of requests. The composable takes the item scope and an index,
 * looks the request up in the held list, and wraps a UpiRequestCard in a full-width Surface with
 * 18 dp rounded corners, tinted with the selected token at 10% alpha.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.momentum.account.UpiRequest
import app.momentum.design.MomentumTokens

/** Each request as a token-colored [Surface] holding its [UpiRequestCard]. */
class UpiHomeItemContent(
    private val items: List<UpiRequest>,
    private val tokens: MomentumTokens,
    private val upi: UpiViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must fall within items, or the lookup throws.
        val request = items[i]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = tokens.selected.copy(alpha = 0.10f)
        ) {
            UpiRequestCard(request, tokens, upi)
        }
    }
}
