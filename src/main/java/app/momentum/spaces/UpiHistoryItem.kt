/*
 * Draws one row of the UPI transaction history in a lazy list. Each row has an avatar, the
 * transaction label, a subtitle of formatted time and optional note, and a signed rupee amount.
 * The row is picked by an index into the held list. Tapping it runs a UpiHistoryReceiptOpen, which
 * stores that transaction as the view model's open receipt. The private at function turns the ISO
 * timestamp into display text.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.UpiTxn
import app.momentum.design.MomentumTokens
import kotlin.math.abs
import app.momentum.spaces.UpiViewModel.Companion.rupees

@Suppress("PrivatePropertyName")
internal class UpiHistoryItem(
    private val items: List<UpiTxn>,
    private val tokens: MomentumTokens,
    private val upi: UpiViewModel,
) {
    /**
     * Expects i to be a valid index into items; an out-of-range index throws from the list lookup.
     */
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val t = items[i]
        // The click handler is remembered for each view model and transaction pair, so
        // recomposition reuses one object until either changes.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(tokens.surface)
                .clickable(onClickLabel = "Open receipt", onClick = remember(upi, t) { UpiHistoryReceiptOpen(upi, t) })
                .heightIn(min = 64.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Counterparty name if known, a rupee glyph for wallet
            // entries, else the label.
            Avatar(t.counterparty ?: if (t.type == "wallet") "₹" else t.label, false, size = 40)
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            ) {
                Text(
                    t.label,
                    style = MaterialTheme.typography.titleSmall,
                    color = tokens.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Joins time and note with a middle dot. A null or blank note is dropped, so the
                // subtitle is then just the time, such as "5 Mar, 3:07 PM".
                Text(
                    listOfNotNull(at(t.at), t.note?.ifBlank { null })
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = tokens.muted,
                    maxLines = 1,
                )
            }
            // Only strictly positive amounts count as incoming
            val neg = t.amountPaise <= 0
            // The sign is written separately and rupees gets the absolute value. So -25000 paise
            // shows a minus prefix before rupees(25000) in the normal text colour, and zero also
            // takes the minus.
            Text(
                (if (neg) "− " else "+ ") + rupees(abs(t.amountPaise)),
                style = MaterialTheme.typography.titleMedium,
                color = if (neg) tokens.text else tokens.success,
            )
        }
    }
}

/** A transaction's time as "5 Mar, 3:07 PM" in the device's zone; text that isn't an ISO instant shows as it is. */
private fun at(iso: String): String = runCatching {
    // ofPattern uses the default locale, so month names and AM/PM follow the device language.
    java.time.Instant.parse(iso).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("d MMM, h:mm a"))
}.getOrDefault(iso)
