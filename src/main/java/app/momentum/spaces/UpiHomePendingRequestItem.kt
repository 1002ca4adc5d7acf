/*
 * Shows one pending request, looked up by index in items, as a single muted line of text.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.momentum.account.UpiRequest
import app.momentum.design.MomentumTokens
import app.momentum.spaces.UpiViewModel.Companion.rupees

class UpiHomePendingRequestItem(
    private val items: List<UpiRequest>,
    private val t: MomentumTokens,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        id: Int,
    ) {
        val it = items[id]
        // Builds "<amount> from <payer> · waiting", then adds " · <note>" only when the note has
        // non-whitespace text; a blank note adds nothing.
        Text(
            rupees(it.amountPaise) + " from " + it.payerName + " · waiting" +
                    if (it.note.isNotBlank()) " · " + it.note else "",
            style = MaterialTheme.typography.bodyMedium, color = t.muted,
        )
    }
}
