/*
 * Shows one transaction's counterparty as a clickable tile, 72dp wide, with an avatar above a
 * single ellipsized name line. Tapping the tile starts a payment for that transaction.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.UpiTxn
import app.momentum.design.MomentumTokens

class UpiHomeTxnItem(
    private val items: List<UpiTxn>,
    private val upi: UpiViewModel,
    private val t: MomentumTokens,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        id: Int,
    ) {
        // id is an index into items, so a value outside the list throws.
        val it = items[id]
        // remember, keyed on upi and the transaction, keeps the same StartPayAction across
        // recompositions until either key changes.
        Column(
            Modifier.width(72.dp).clickable(
                onClickLabel = "Pay " + it.counterparty,
                onClick = remember(upi, it) { StartPayAction(upi, it) },
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // counterparty must be non-null, because !! throws here on null.
            Avatar(it.counterparty!!, false, 52)
            Text(
                it.counterparty ?: "",
                style = MaterialTheme.typography.labelMedium,
                color = t.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
