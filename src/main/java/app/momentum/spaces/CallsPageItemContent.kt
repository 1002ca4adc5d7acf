/*
 * Draws one row of the calls list for items[index], so index must be in range. The row shows an
 * avatar, the name, a subtitle, and a button that starts a new call. The button's click goes
 * through CallRowStart, which records the row in rows[0] before calling start. CallRowLabel
 * supplies the button text.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.momentum.design.MomentumTokens

class CallsPageItemContent(
    private val items: List<CallRow>,
    private val tokens: MomentumTokens,
    private val rows: Array<CallRow?>,
    private val start: (Boolean) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val call = items[index]
        // Only these three exact, case-sensitive outcomes count as missed. Any other string, such
        // as "missed", gives the normal name color.
        val missed = call.outcome == "Missed" ||
            call.outcome == "Declined" ||
            call.outcome == "Not answered"
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(tokens.surface)
                    .heightIn(min = 64.dp)
                    .padding(
                        horizontal = 14.dp,
                        vertical = 10.dp,
                    ),
        ) {
            Avatar(call.name, false, 40)
            Column(
                modifier =
                    Modifier.weight(weight = 1f, fill = true).padding(start = 12.dp),
            ) {
                // The name turns to the error color only for a missed call that was incoming. A
                // missed outgoing call keeps the normal text color.
                Text(
                    text = call.name,
                    color =
                        if (missed && call.incoming) {
                            tokens.error
                        } else {
                            tokens.text
                        },
                    style = MaterialTheme.typography.titleSmall,
                )
                // Example: an incoming call with outcome "Answered" and seconds 125 reads "↙
                // Answered · 2:05 · " then the time. When seconds is 0 or less, the duration part
                // is left out. If the time can't be formatted, it becomes an empty string and the
                // trailing " · " stays.
                Text(
                    text =
                        "${if (call.incoming) "↙ " else "↗ "}${call.outcome}${
                            call.seconds.takeIf { it > 0 }?.let {
                                " · %d:%02d".format(it / 60, it % 60)
                            } ?: ""
                        } · ${
                            runCatching {
                                java.time.Instant.ofEpochMilli(call.at)
                                    .atZone(java.time.ZoneId.systemDefault())
                                    .format(timeFormatter)
                            }.getOrDefault("")
                        }",
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The handler is remembered against rows, call and start, so it is only rebuilt when
            // one of these changes.
            TextButton(
                onClick = remember(rows, call, start) { CallRowStart(rows, call, start) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                // The label is called directly with the TextButton's RowScope as its argument.
                CallRowLabel(call, tokens)(this)
            }
        }
    }
}
