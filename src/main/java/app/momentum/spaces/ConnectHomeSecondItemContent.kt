/*
 * Draws one sent record as a card holding its title and a line with its age and status.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.momentum.account.ModeRecord
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

private class ConnectHomeSecondItemContent(
    private val items: List<*>,
    private val tokens: MomentumTokens
) : @Composable (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int)
    {
        // Throws ClassCastException if the element is not a ModeRecord.
        val item = items[p2] as ModeRecord
        Card {
            // Drops a leading "Application: " prefix if present, so "Application: Designer" shows
            // as "Designer".
            Text(
                text = item.title.removePrefix("Application: "),
                style = MaterialTheme.typography.titleSmall,
                color = tokens.text
            )
            // The status has its first character uppercased before translation, so "pending" is
            // looked up as "Pending".
            Text(
                text = tr(
                    "Sent {0} · {1}",
                    ago(item.created),
                    tr(item.status.replaceFirstChar { it.uppercase() })
                ),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted
            )
        }
    }
}
